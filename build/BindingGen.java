// Build step: generates the view-binding classes from src/main/res/layout with AGP's own generator.
// Args: package, res dir, output source dir, work dir (all absolute).
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The four arguments are read by position with no checks, so they must come in the order the
 * header gives.
 */
public class BindingGen {
    public static void main(String[] a) throws Exception {
        // a[2] receives the generated .java files; a[3] holds the processed layouts, the layout
        // info, the artifact output and the log.
        File out = new File(a[2]), work = new File(a[3]), info = new File(work, "info"), log = new File(work, "log");
        log.mkdirs();
        // Turns a class name into a path, e.g. com.a.FooBinding becomes
        // <out>/com/a/FooBinding.java, and makes its folders first; a failed write stops the run.
        JavaFileWriter writer = new JavaFileWriter() {
            public void writeToFile(String cls, String contents) {
                try {
                    File f = new File(out, cls.replace('.', '/') + ".java");
                    f.getParentFile().mkdirs();
                    Files.writeString(f.toPath(), contents);
                } catch (Exception e) { throw new RuntimeException(e); }
            }
            public void deleteFile(String cls) { new File(out, cls.replace('.', '/') + ".java").delete(); }
        };
        // Uses the package from a[0], and passes file names through unchanged.
        LayoutXmlProcessor processor = new LayoutXmlProcessor(a[0], writer, f -> f, true);
        // Reads the layouts under a[1] and writes the processed copies under work/res.
        processor.processResources(new LayoutXmlProcessor.ResourceInput(false, new File(a[1]), new File(work, "res")), true, false);
        processor.writeLayoutInfoFiles(info);
        // Everything written into info is handed whole to the generator as its input.
        List<File> infos = Arrays.asList(info.listFiles());
        // Generates the binding classes through the same writer, so they land in a[2] beside the
        // rest.
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(infos, List.of(), info, List.of(),
                new File(work, "artifact"), log, a[0], false, null, true, true, false)), (x, y) -> a[0]).generateAll(writer);
    }
}
