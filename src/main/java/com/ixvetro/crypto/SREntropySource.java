package com.ixvetro.crypto;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.SecureRandom;

public class SREntropySource extends EntropySource {
    private Method seedMethod;
    private Object seedSource;

    public SREntropySource() {
        this(new SecureRandom());
    }

    public SREntropySource(SecureRandom securerandom) {
        seedMethod = null;
        seedSource = null;
        Object obj = null;
        try {
            Class class1 = securerandom.getClass();
            Class aclass[] = {
                Integer.TYPE
            };
            try {
                obj = class1.getMethod("generateSeed", aclass);
            }
            catch (NoSuchMethodException nosuchmethodexception) { }
            if (obj != null) {
                seedMethod = ((Method) (obj));
                seedSource = securerandom;
            } else {
                seedMethod = class1.getMethod("getSeed", aclass);
                seedSource = null;
            }
        }
        catch (Exception exception) {
            throw new IllegalStateException((new StringBuffer()).append("Problems locating a method: ").append(exception.getMessage()).toString());
        }
    }

    public void clear() {
    }

    public byte generateByte() {
        byte abyte0 = 0;
        try {
            Object obj = seedMethod.invoke(seedSource, new Object[] {
                new Integer(1)
            });
            abyte0 = Array.getByte(obj, 0);
        }
        catch (Exception exception) {
            throw new IllegalStateException((new StringBuffer()).append("Problems invoking the method: ").append(seedMethod).append(": ").append(exception.getMessage()).toString());
        }
        return abyte0;
    }

    public synchronized byte[] generateBytes(byte abyte0[]) {
        try {
            Object obj = seedMethod.invoke(seedSource, new Object[] {
                new Integer(abyte0.length)
            });
            for (int i = 0; i < abyte0.length; i++)
                abyte0[i] = Array.getByte(obj, i);

        }
        catch (Exception exception) {
            throw new IllegalStateException((new StringBuffer()).append("Problems invoking the method: ").append(seedMethod).append(": ").append(exception.getMessage()).toString());
        }
        return abyte0;
    }
}
