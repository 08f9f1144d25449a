/*
 * Supplies entropy bytes from a SecureRandom through reflection. The constructor picks
 * generateSeed(int) on the given instance if its class has one, otherwise getSeed(int) invoked as
 * a static method with no target object. Both generate methods call the chosen method and copy
 * bytes out of the returned array, turning any reflection or invocation failure into
 * IllegalStateException.
 */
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

    public SREntropySource(SecureRandom random) {
        seedMethod = null;
        seedSource = null;
        Method generateSeed = null;
        try {
            Class randomClass = random.getClass();
            Class intParameter[] = {
                Integer.TYPE
            };
            try {
                // A missing method is swallowed here so the getSeed fallback can be tried.
                generateSeed = randomClass.getMethod("generateSeed", intParameter);
            }
            catch (NoSuchMethodException e) { }
            if (generateSeed != null) {
                seedMethod = generateSeed;
                seedSource = random;
            } else {
                seedMethod = randomClass.getMethod("getSeed", intParameter);
                seedSource = null;
            }
        }
        catch (Exception e) {
            throw new IllegalStateException((new StringBuffer()).append("Problems locating a method: ").append(e.getMessage()).toString());
        }
    }

    public void clear() {
    }

    /**
     * Requests a single seed byte on each call.
     */
    public byte generateByte() {
        byte result = 0;
        try {
            Object seed = seedMethod.invoke(seedSource, new Object[] {
                new Integer(1)
            });
            result = Array.getByte(seed, 0);
        }
        catch (Exception e) {
            throw new IllegalStateException((new StringBuffer()).append("Problems invoking the method: ").append(seedMethod).append(": ").append(e.getMessage()).toString());
        }
        return result;
    }

    /**
     * Requests exactly bytes.length seed bytes in one call and copies them into the caller's
     * array, which is also returned.
     */
    public synchronized byte[] generateBytes(byte bytes[]) {
        try {
            Object seed = seedMethod.invoke(seedSource, new Object[] {
                new Integer(bytes.length)
            });
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = Array.getByte(seed, i);

        }
        catch (Exception e) {
            throw new IllegalStateException((new StringBuffer()).append("Problems invoking the method: ").append(seedMethod).append(": ").append(e.getMessage()).toString());
        }
        return bytes;
    }
}
