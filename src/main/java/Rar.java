/*
 * Bridges junrar's decoder to Main. UnpackInit gives the ComprDataIO base a minimal file header
 * and builds an Unpack, and DoUnpack then runs it. Compressed bytes come in by unpRead, which
 * leaves the target buffer in InBuf for Main.UnpRead. Decoded bytes go out by unpWrite, which
 * exposes the window as Window for Main.UnpWrite.
 */
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.BlockHeader;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.unpack.ComprDataIO;
import com.github.junrar.unpack.Unpack;

import java.io.IOException;

// RAR 1.5, 2.0 and 2.9 decoder: junrar's Unpack, reading through Main.UnpRead and writing through Main.UnpWrite
public class Rar extends ComprDataIO {

    Main main;
    Unpack unpack;
    /**
     * While true, every unpRead and unpWrite throws, which ends doUnpack; DoUnpack swallows that
     * exception.
     */
    boolean Suspended = false;
    byte[] InBuf;
    byte[] Window;
    int DestUnpSize;

    public Rar(Main main) {
        super(null);
        this.main=main;
    }

    public int unpRead(byte[] buf, int Addr, int Size) throws IOException {
        if(Suspended) throw new IOException("Suspended");
        InBuf=buf;
        return main.UnpRead(Addr, Size);
    }

    public void unpWrite(byte[] buf, int Addr, int Size) throws IOException {
        if(Suspended) throw new IOException("Suspended");
        Window=buf;
        main.UnpWrite(Addr, Size);
    }

    void UnpackInit(byte[] buf, int size) {
        Suspended=false;
        byte[] b7=new byte[7];
        b7[2]=0x74; // file header
        byte[] h=new byte[22]; // file header after the pack size, a 1-byte name
        h[14]=0x33; // method: not stored
        h[15]=1;
        h[21]='a';
        try{
            // The base class needs a sub header before Unpack runs; the 22-byte block ends in a
            // one-character name.
            setSubHeader(new FileHeader(new BlockHeader(new BaseBlock(b7), new byte[4]), h));
        }catch(Exception e){}
        unpack=new Unpack(this);
        unpack.init(null);
    }

    void DoUnpack(int UnpVer, boolean solid) {
        // DestUnpSize must be set before this call, and UnpackInit must have run, or unpack is
        // null.
        unpack.setDestSize(DestUnpSize);
        try{
            unpack.doUnpack(UnpVer, solid);
        }catch(Exception e){}
    }

    void UnpackFree() {
        if(unpack!=null) unpack.cleanUp();
        unpack=null;
    }
}
