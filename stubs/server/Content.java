/*
 * Part of the catalog server replacement (see CatalogServer): makes the content files that the
 * stand-in catalog delivers, in place of a real catalog's stored content. A MIDlet suite is a .jar
 * holding one tiny MIDlet class (written here as class-file bytes: it ends itself when started)
 * and its .jad; an image, an icon or a screenshot is a plain one-colour PNG.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

final class Content {
    static final String JAD_MIME = "text/vnd.sun.j2me.app-descriptor";
    static final String JAR_MIME = "application/java-archive";
    static final String PNG_MIME = "image/png";

    private Content() {
    }

    /** The suite's attributes, shared by the manifest and the descriptor. */
    private static String[] suiteAttributes(String name, String vendor, String version) {
        return new String[] {
            "MIDlet-Name", name,
            "MIDlet-Vendor", vendor,
            "MIDlet-Version", version,
            "MIDlet-1", name + ", , Hello",
            "MicroEdition-Profile", "MIDP-2.0",
            "MicroEdition-Configuration", "CLDC-1.1",
        };
    }

    static byte[] jar(String name, String vendor, String version) throws IOException {
        Manifest mf = new Manifest();
        Attributes main = mf.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        String[] a = suiteAttributes(name, vendor, version);
        for (int i = 0; i < a.length; i += 2) {
            main.putValue(a[i], a[i + 1]);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(buf);
        JarEntry manifest = new JarEntry("META-INF/MANIFEST.MF");
        manifest.setTime(0L);
        jar.putNextEntry(manifest);
        mf.write(jar);
        jar.closeEntry();
        JarEntry cls = new JarEntry("Hello.class");
        cls.setTime(0L);
        jar.putNextEntry(cls);
        jar.write(midletClass());
        jar.closeEntry();
        jar.close();
        return buf.toByteArray();
    }

    /** updateUrl (Nokia-Update, the address of a newer version's JAD) may be null. */
    static byte[] jad(String name, String vendor, String version, String jarUrl, int jarSize, String notifyUrl, String updateUrl) {
        StringBuilder b = new StringBuilder();
        String[] a = suiteAttributes(name, vendor, version);
        for (int i = 0; i < a.length; i += 2) {
            b.append(a[i]).append(": ").append(a[i + 1]).append("\r\n");
        }
        b.append("MIDlet-Jar-URL: ").append(jarUrl).append("\r\n");
        b.append("MIDlet-Jar-Size: ").append(jarSize).append("\r\n");
        b.append("MIDlet-Install-Notify: ").append(notifyUrl).append("\r\n");
        if (updateUrl != null) {
            b.append("Nokia-Update: ").append(updateUrl).append("\r\n");
        }
        return b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * A skin file in the client's skin format: its version string, then entries (short key,
     * short type, value); here three colours (type 0, an int): 101 the background, 100 the text,
     * 104 a selected row (the background halfway to white, under the rows' dark titles); and the
     * list screens' background image 200 (type 4, a resource group holding the image's bytes as
     * field 1004), blank white.
     */
    static byte[] skin(int background) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF("NCD_Skin_4.2");
        out.writeShort(101);
        out.writeShort(0);
        out.writeInt(background);
        out.writeShort(100);
        out.writeShort(0);
        out.writeInt(0xffffff);
        out.writeShort(104);
        out.writeShort(0);
        out.writeInt((background >> 1 & 0x7f7f7f) + 0x808080);
        byte[] image = png(16, 16, 0xffffff);
        out.writeShort(200);
        out.writeShort(4);
        out.writeShort(1);
        out.writeInt(1);
        out.writeShort(1004);
        out.writeShort(3);
        out.writeInt(image.length);
        out.write(image);
        out.close();
        return buf.toByteArray();
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    /**
     * "public class Hello extends javax.microedition.midlet.MIDlet" with startApp calling
     * notifyDestroyed, and empty pauseApp and destroyApp (class-file version 47, no branches, so
     * it needs no stack maps).
     */
    static byte[] midletClass() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeInt(0xCAFEBABE);
        d.writeShort(0);
        d.writeShort(47);
        String[] utf = { "Hello", "javax/microedition/midlet/MIDlet", "<init>", "()V", "Code",
            "startApp", "pauseApp", "destroyApp", "(Z)V", "notifyDestroyed" };
        d.writeShort(utf.length + 7);
        for (String s : utf) {            // #1 .. #10
            d.writeByte(1);
            d.writeUTF(s);
        }
        d.writeByte(7);                    // #11 class Hello
        d.writeShort(1);
        d.writeByte(7);                    // #12 class MIDlet
        d.writeShort(2);
        d.writeByte(12);                   // #13 <init>()V
        d.writeShort(3);
        d.writeShort(4);
        d.writeByte(10);                   // #14 MIDlet.<init>
        d.writeShort(12);
        d.writeShort(13);
        d.writeByte(12);                   // #15 notifyDestroyed()V
        d.writeShort(10);
        d.writeShort(4);
        d.writeByte(10);                   // #16 MIDlet.notifyDestroyed
        d.writeShort(12);
        d.writeShort(15);
        d.writeShort(0x21);
        d.writeShort(11);
        d.writeShort(12);
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(4);
        method(d, 3, 4, 1, 1, new byte[] { 0x2a, (byte) 0xb7, 0, 14, (byte) 0xb1 });
        method(d, 6, 4, 1, 1, new byte[] { 0x2a, (byte) 0xb6, 0, 16, (byte) 0xb1 });
        method(d, 7, 4, 0, 1, new byte[] { (byte) 0xb1 });
        method(d, 8, 9, 0, 2, new byte[] { (byte) 0xb1 });
        d.writeShort(0);
        d.flush();
        return buf.toByteArray();
    }

    private static void method(DataOutputStream d, int name, int desc, int stack, int locals, byte[] code)
            throws IOException {
        d.writeShort(1);
        d.writeShort(name);
        d.writeShort(desc);
        d.writeShort(1);
        d.writeShort(5);
        d.writeInt(12 + code.length);
        d.writeShort(stack);
        d.writeShort(locals);
        d.writeInt(code.length);
        d.write(code);
        d.writeShort(0);
        d.writeShort(0);
    }
}
