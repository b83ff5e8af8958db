/*
 * Exposes a bound service whose binder answers two file-reading queries: one scans the process's
 * mount table for blacklisted substrings, and the other returns every line of a file the caller
 * names. Both methods wrap a FileInputStream in a BufferedReader, read line by line, and close
 * both objects on every exit path, ignoring close failures. An IOException ends the read quietly
 * with an empty or partial result. Any other Throwable is rethrown after cleanup.
 */
package kr.co.zalvevik.eversafe.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kr.co.zalvevik.eversafe.IEversafeAIDLService;

public final class EversafeService extends Service {

    /**
     * Each entry is matched as a plain substring of a whole mount line, not as an exact path, so
     * the short first entry alone matches any line that holds it. The returned text is the line
     * itself, so it does not change with which entry matched.
     */
    private List<String> blackList = Arrays.asList("magisk", "/sbin/.magisk", "/sbin/.core/mirror", "/sbin/.core/img", "/sbin/.core/db-0/magisk.db");

    private final IEversafeAIDLService.Stub mBinder = new IEversafeAIDLService.Stub() {

        // Returns "mounts: " plus the first mount line that contains any blacklist entry. It
        // returns "" when no line matches or when the file cannot be opened or read.
        @Override
        public String MGCheck() {
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(new File("/proc/self/mounts"));
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));

                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                        }
                        return "";
                    } else {
                        Iterator<String> it = blackList.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            // For example, the line "tmpfs /sbin/.magisk tmpfs rw 0 0" returns
                            // "mounts: tmpfs /sbin/.magisk tmpfs rw 0 0" at once, and later lines
                            // are never read.
                            if (line.contains(it.next())) {
                                String result = "mounts: " + line;
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) {
                                }
                                try {
                                    bufferedReader.close();
                                    return result;
                                } catch (IOException e) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
            } catch (Throwable t) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
                throw t;
            }
            // This point is reached only after an IOException while opening or reading, so the
            // caller gets "" exactly as for a clean scan. The null checks cover a failure that
            // happens before either object was created.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            return "";
        }

        // Reads the file at path into a list with one element per line, without line terminators.
        // A missing or unreadable file gives an empty list, and a read error midway gives the
        // lines read so far, so the caller cannot tell a failure from a short or empty file.
        @Override
        public List<String> rt(String path) {
            ArrayList<String> arrayList = new ArrayList<>();
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(new File(path));
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    arrayList.add(line);
                }

                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            } catch (IOException e) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (Throwable t) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
                // A null path makes the File constructor throw NullPointerException, which takes
                // this route. Both null checks then skip closing, and the exception reaches the
                // binder caller.
                throw t;
            }
            return arrayList;

        }
    };


    /**
     * Every bind gets the same stub instance, so all clients share one blacklist and one set of
     * handlers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
