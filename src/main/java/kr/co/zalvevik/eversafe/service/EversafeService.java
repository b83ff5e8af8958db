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

    private List<String> blackList = Arrays.asList("magisk", "/sbin/.magisk", "/sbin/.core/mirror", "/sbin/.core/img", "/sbin/.core/db-0/magisk.db");

    private final IEversafeAIDLService.Stub mBinder = new IEversafeAIDLService.Stub() {

        @Override
        public String MGCheck() {
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(new File("/proc/self/mounts"));
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));

                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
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
                            if (readLine.contains(it.next())) {
                                String obj = "mounts: " + readLine;
                                try {
                                    fileInputStream.close();
                                } catch (IOException e2) {
                                }
                                try {
                                    bufferedReader.close();
                                    return obj;
                                } catch (IOException e3) {
                                    return obj;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e4) {
            } catch (Throwable th) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e5) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e6) {
                    }
                }
                throw th;
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e7) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e8) {
                }
            }
            return "";
        }

        @Override
        public List<String> rt(String str) {
            ArrayList<String> arrayList = new ArrayList<>();
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(new File(str));
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    arrayList.add(readLine);
                }

                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                }
            } catch (IOException e3) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e6) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e7) {
                    }
                }
            } catch (Throwable th) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e4) {
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e5) {
                    }
                }
                throw th;
            }
            return arrayList;

        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
