// Stand-in for the jazzlib library's Inflater: hands the work on to java.util.zip.Inflater
package jazzlib;

public class Inflater {
    boolean nowrap;
    java.util.zip.Inflater inf;

    // nowrap: raw deflate, no zlib header
    public Inflater(boolean nowrap) { this.nowrap=nowrap; }

    public void alloc(int windowsize) { inf=new java.util.zip.Inflater(nowrap); }

    public void free() { inf.end(); inf=null; }

    public void reset() { inf.reset(); }

    public void setInput(byte[] b, int off, int len) { inf.setInput(b, off, len); }

    public int inflate(byte[] b, int off, int len) throws DataFormatException {
        try{ return inf.inflate(b, off, len); }
        catch(java.util.zip.DataFormatException e){ throw new DataFormatException(e.getMessage()); }
    }
}
