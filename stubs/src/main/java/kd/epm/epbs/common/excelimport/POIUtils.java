package kd.epm.epbs.common.excelimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/** Stand-in for the base library's Excel file helpers: exports are files under a temp folder, addressed by file: URLs. */
public class POIUtils {
    /** The temp folder of exports: the system property epbs.tempdir, else java.io.tmpdir/epbs-temp. */
    public static File getTempFolder() {
        File dir = new File(System.getProperty("epbs.tempdir", System.getProperty("java.io.tmpdir") + "/epbs-temp"));
        dir.mkdirs();
        return dir;
    }

    /** Writes the workbook to a new file of the temp folder; returns its URL. */
    public static String saveTempFile(Workbook workbook, String fileName) {
        File dir = new File(getTempFolder(), Long.toString(System.nanoTime()));
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return file.toURI().toString();
    }

    /** Opens a file given by URL (file:) or path. */
    public static InputStream openFile(String url) {
        try {
            return new FileInputStream(url.startsWith("file:") ? new File(URI.create(url)) : new File(url));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Has the client download the file: a "download" client action with the URL. */
    public static void downloadFile(IFormView view, String url) {
        view.getService(IClientViewProxy.class).addAction("download", url);
    }
}
