// Stand-in for a Siemens S65 phone in MicroEmulator (--device SiemensDevice): its platform name, and its "file"
// connection over the drive folders of com.siemens.mp.io.File, whose input stream's skip(n) moves to offset n
// of the file. All else is MicroEmulator's default device.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.EmulatorContext;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class SiemensDevice extends J2SEDevice {

    public void init(EmulatorContext context) {
        super.init(context);
        getSystemProperties().put("microedition.platform", "S65");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new FileStream(com.siemens.mp.io.File.disk(name.substring("file:///".length())));
            }
        });
    }

    // "file:///0:/a.zip": the file a.zip of drive 0:
    static class FileStream implements StreamConnection {
        File f;

        FileStream(File f) { this.f=f; }

        public InputStream openInputStream() throws IOException {
            final RandomAccessFile r=new RandomAccessFile(f, "r");
            return new InputStream() {
                public int read() throws IOException { return r.read(); }
                public int read(byte[] b, int off, int len) throws IOException { return r.read(b, off, len); }
                // moves to offset n of the file
                public long skip(long n) throws IOException { r.seek(n); return n; }
                public int available() throws IOException { return (int)(r.length()-r.getFilePointer()); }
                public void close() throws IOException { r.close(); }
            };
        }

        public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }

        public OutputStream openOutputStream() throws IOException { return new FileOutputStream(f); }

        public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }

        public void close() {}
    }
}
