/*
 * Reloads the DST rule classes in a fresh class loader and rewrites each of their
 * Calendar.getInstance calls to call FixedDate.getInstance instead, so a rule can be tested as if
 * the current time were any chosen day. at() stores that day in the static millis before it loads
 * the class, and the rewritten code reads millis on every call. Because millis is static, calling
 * at() again also moves the clock seen by classes loaded earlier.
 */
package com.sonyericsson.wc3d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;

/**
 * Test helper: loads the DST rule classes anew, with their calls to Calendar.getInstance answered
 * by a calendar at a chosen time, so that the rule can be tried in any year and month.
 */
public final class FixedDate extends ClassLoader {
    /**
     * The instant that every rewritten getInstance call returns. It is shared by all copies loaded
     * through this helper, so only the latest at() counts.
     */
    private static long millis;

    /**
     * Has the same descriptor as Calendar.getInstance(TimeZone), so a rewritten static call binds
     * here. The zone passed in is kept; only the instant is replaced.
     */
    public static Calendar getInstance(TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /** Loads the named class of the program with the clock set to this GMT date. */
    static Class at(String name, int year, int month, int day) throws Exception {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // clear() zeroes every field first, so the instant is midnight GMT of the day. Months are
        // 1-based here but 0-based in Calendar: at(name, 2014, 10, 1) sets month 9.
        calendar.clear();
        calendar.set(year, month - 1, day);
        millis = calendar.getTime().getTime();
        // A new loader on each call, so the class is defined again with the current setting
        // instead of being reused from an earlier loader.
        return new FixedDate().loadClass("com.sonyericsson.wc3d." + name);
    }

    private FixedDate() {
        super(FixedDate.class.getClassLoader());
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Only these two classes are rewritten. Every other class, FixedDate included, comes from
        // the parent, so the redirected calls reach this class's single millis.
        if (!name.endsWith(".DstTable") && !name.endsWith(".TimeWindow"))
            return super.loadClass(name, resolve);
        try {
            InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read())
                bytes.write(b);
            // Frames and stack sizes are not recomputed; the edit keeps the opcode and descriptor,
            // so they stay valid.
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(bytes.toByteArray()).accept(new ClassAdapter(writer) {
                public MethodVisitor visitMethod(int access, String method, String desc, String signature,
                        String[] exceptions) {
                    return new MethodAdapter(super.visitMethod(access, method, desc, signature, exceptions)) {
                        public void visitMethodInsn(int opcode, String owner, String called, String desc) {
                            // Only the owner is swapped, so the invokestatic now resolves to
                            // FixedDate.getInstance.
                            if (owner.equals("java/util/Calendar") && called.equals("getInstance"))
                                owner = "com/sonyericsson/wc3d/FixedDate";
                            super.visitMethodInsn(opcode, owner, called, desc);
                        }
                    };
                }
            }, 0);
            byte[] changed = writer.toByteArray();
            // Defined in this loader, so the rewritten class resolves the names it refers to
            // through the loadClass above.
            return defineClass(name, changed, 0, changed.length);
        } catch (java.io.IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
