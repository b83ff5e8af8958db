/*
 * Opens the application's own APK as a zip when constructed and reads single entries into byte
 * arrays. setContext must be called before any instance is built; otherwise the constructor's
 * failure is swallowed, zipFile stays null, existModule returns false and load returns null. Each
 * load closes the zip at its end, so an instance serves one load, and later calls on it return
 * false or null.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Reads modules stored under assets/eversafe/ in the application's APK
public class EversafeModuleLoader {
    private static Context applicationContext = null;
    private ZipFile zipFile;

    public EversafeModuleLoader(){
        try{
            zipFile = new ZipFile(applicationContext.getApplicationInfo().sourceDir);
        }catch(Exception e){
            //nothing todo
        }
    }

    /**
     * The output array is sized from the entry's recorded size and filled from reads of up to
     * 10240 bytes; for example, a 25000-byte entry may arrive as 10240, 10240 and 4520. More bytes
     * than length make arraycopy throw and return null, while fewer leave zero bytes at the end.
     */
    private byte[] readAssetsData(InputStream in, int length) {
        do {
            if (in == null) {
                break;
            }
            try {
                byte[] out = new byte[length];
                int count = 0;
                int position = 0;
				/* .class(.enc은 noclass) 파일은 10240보다 MB 이상일 수 있어 10k read 반복 */
                byte[] buffer = new byte[10240];

                for (;;) {
                    count = in.read(buffer);
                    if (count == -1)
                        break;
                    System.arraycopy(buffer, 0, out, position, count);
                    position += count;
                }
                return out;
            } catch (Exception e) {
            }
        } while (false);
        return null;
    }

    public boolean existModule(String moduleName) {
        try{
            // Leaves the zip open, so it can be called any number of times before load.
            ZipEntry zipEntry = zipFile.getEntry("assets/eversafe/" + moduleName);
            return zipEntry != null;
        }catch(Exception e){
            //nothing todo
        }
        return false;
    }

    public byte[] load(String moduleName) {
        byte[] result = null;
        ZipEntry zipEntry;
        InputStream in = null;
        try{
            zipEntry = zipFile.getEntry("assets/eversafe/" + moduleName);

            // A missing entry throws on getSize and yields null; an unknown size of -1 makes the
            // array allocation in readAssetsData fail, which also returns null.
            int length = (int)zipEntry.getSize();
            in = zipFile.getInputStream(zipEntry);

            if (in != null) {
                result = readAssetsData(in, length);
            }

        }catch(Exception e){
            //nothing todo
        }finally{
            if(in != null) {
                try {
                    in.close();
                }catch(Exception e){
                    //nothing todo
                }
            }
        }

        // Runs after every load, even a failed one, so the instance cannot load again.
        close();
        return result;
    }

    private void close(){
        if(zipFile != null){
            try {
                zipFile.close();
            }catch(Exception e){
                //nothing todo
            }

            zipFile = null;
        }
    }

    public static final void setContext(Context context) {
        applicationContext = context;
    }
}
