/*
 * Lets the user browse phone storage, pick a RAR or ZIP archive, and extract it into a folder
 * named after the archive minus its four-character extension. Storage is reached through JSR-75
 * FileConnection when getmobilejsr returns true, otherwise through the Siemens File API, and most
 * I/O methods branch on that jsr flag. Choosing an archive in domenu shows a confirmation form;
 * its OK command starts a thread whose run calls unrar or unzip and then rebuilds the file list.
 * ZIP data is inflated with the jazzlib Inflater, RAR data goes to Rar, and UnpRead and UnpWrite
 * move bytes between the shared is, os and handle fields and Rar's InBuf and Window buffers.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import jazzlib.DataFormatException;
import jazzlib.Inflater;

/**
 * Acts both as the command listener for every screen and as the Runnable for the extraction
 * thread, so UI and worker share these fields.
 */
public class Main extends MIDlet
    implements CommandListener, Runnable {
    
    /**
     * Set by Cancel or by a write error; the extraction loops in unzip, unpack and unrar check it
     * and end early.
     */
    boolean stop = false;
    /**
     * While true, commandAction treats Cancel as an abort instead of a return to the list.
     */
    boolean process = false;
    
    Display display;
    Command comOK = new Command("OK", Command.OK, 1);
    Command comback = new Command("Back", Command.BACK, 1);
    Command comcancel = new Command("Cancel", Command.STOP, 1);
   
    Form form;

    Rar rar=null;
    OutputStream os;
    InputStream is;
    FileConnection fc;
    Gauge gauge;
    boolean jsr=false;
    /**
     * Gauge range; the progress counters wrap at this value, so the gauge shows activity rather
     * than a real percentage.
     */
    final int maxpercent=8;
    int percent;
    String path;
    String[] filelist;
    String[] li;
    String archname=null;
    List list;
    Thread thread;
    /**
     * Siemens File handle of the entry being written, set before unpacking so the write helpers
     * can reach it.
     */
    int handle;
    File file=null;
    int menupos=0;
    Image imageZip,imageRar,imageFolder;
    Image[] images;
    Inflater inflater=null;

    // Inflater block
    final static int zipbufsize=32768;
    final static int outbufsize=32768;
    final static int zipwindowsize=32768;
    /**
     * Shared input buffer: compressed ZIP chunks in unpack, the work area given to Rar.UnpackInit,
     * and the copy buffer for stored RAR entries.
     */
    byte[] zipbuf;
    byte[] outbuf;

    // Zip Header block
    final static int pk0506size=22;
    final static int pk0506=101010256;
    final static int pk0102=33639248;
    final static int pk0102size=46;
    /**
     * Raw ZIP central directory filled by loadzipdir and walked through zipidx.
     */
    byte[] zipdir=null;
    /**
     * zipidx[0] holds the entry count, zipidx[1..] the byte offset of each entry header inside
     * zipdir.
     */
    int[] zipidx=null;
    /**
     * Holds the 30-byte fixed part of a ZIP local file header while unpack locates an entry's
     * data.
     */
    byte[] localhead;
    int numinzip=0;
    String zipname="";
    StreamConnection con;
    private Form help;
    
    public Main() {
        form = new Form("MobileRar 0.6b");
        form.append("Распаковщик RAR и ZIP архивов.\n"+
                    "Сайт http://\n"+
                    "archiver.example\n"+
                    "mail: user@mail.example");
        display = Display.getDisplay(this);
        display.setCurrent(form);
        rar=new Rar(this);
        // Inflater(true) expects raw deflate data without a zlib header, matching the contents of
        // ZIP entries.
        inflater=new Inflater(true);
        zipbuf=new byte[zipbufsize];
        localhead=new byte[30];
        try{
            imageFolder=Image.createImage("/Folder.png");
            imageRar=Image.createImage("/MobileRar.png");
            imageZip=Image.createImage("/Zip.png");
        }catch(IOException e){}
        // The API must be known before the first listing: Siemens mode opens at drive 0:/, JSR-75
        // mode at the root list.
        jsr=getmobilejsr();
        if(!jsr){
            file = new File();
            getlist("0:/");
        }else
            getlist("");
    }
    
   // true: use JSR-75 FileConnection, false: use the Siemens file API
   boolean getmobilejsr(){
    // Platforms containing 750, S75 or SL75 are tested first, so they choose JSR-75 even though
    // they also end in 75; any platform matching neither test also falls to JSR-75.
    String microedition_platform = System.getProperty("microedition.platform").toUpperCase();
    if((microedition_platform.indexOf("750")>=0)||
       (microedition_platform.indexOf("S75")>=0)||
       (microedition_platform.indexOf("SL75")>=0)){
        return true;
    }
    else if ( 
	  microedition_platform.endsWith("55") ||
          microedition_platform.endsWith("60") ||
          microedition_platform.endsWith("65") ||
          microedition_platform.endsWith("70") ||
          microedition_platform.endsWith("75") ||
          microedition_platform.startsWith("CF62") ||
          microedition_platform.endsWith("6V") ||
          microedition_platform.endsWith("6T")
       ){
        return false;
    }
  return true;
 }
 
    protected void destroyApp(boolean arg0) {}

    protected void pauseApp() {}

    protected void startApp() {}
    
    public void commandAction(Command c, Displayable d) {
        if (c == comOK){
            if(d==list){
                domenu(list.getSelectedIndex());
            }else if(d==form&&archname!=null&&!process){
                process=true;
                stop=false;
                percent=0;
                gauge = new Gauge("Распаковка:", false, maxpercent, 0);
                form.append(gauge);
                display.setCurrent(form);               
                process=false;
                // Extraction runs on its own thread so the UI can still deliver the Cancel
                // command.
                thread = new Thread(this);
                thread.start();
            }
        }else if(c == comback||c==comcancel){
            if(d==list){
                // Back on the list acts like choosing the ".." row at index 0: one level up, or
                // exit from the top.
                domenu(0);
            }else if(d==form&&archname!=null){
                if(process){
                    // Cancel signals both the RAR decoder and the ZIP loops; run then rebuilds the
                    // list when the thread finishes.
                    rar.Suspended=true;
                    stop=true;
                }else{
                    display.setCurrent(list);
                }
            }
        }
    }
    
    void getlist(String p) {       // построение списка файлов
        path=p;
        if (path.length()==0)  {
            if (jsr) {
                int i=0;
                // Roots are counted first to size the arrays, with one extra slot for ".." at
                // index 0; the second pass fills slots 1 onward.
                for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); i++) {
                    e.nextElement();
                }
                i++;
                filelist = new String[i];
                images=new Image[i];
                filelist[0]="..";
                images[0]=null;
                i=0;
                for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); i++) {
                    filelist[1+i]=(String)e.nextElement();
                    images[1+i]=imageFolder;
                }
            } else {
                // Siemens mode offers a fixed set of drives; domenu appends "/" when one is
                // entered.
                filelist=new String[4];
                images=new Image[4];
                filelist[0]="..";
                filelist[1]="0:";
                filelist[2]="3:";
                filelist[3]="4:";
                images[0]=null;
                images[1]=images[2]=images[3]=imageFolder;
            }
        }
        else {
            int i, k;
            li=listFiles(path);
            // listFiles returns null for an empty or unreadable folder, giving a list holding only
            // "..".
            k=(li==null? 0 : li.length);
            filelist = new String[1+k];
            images=new Image[1+k];
            filelist[0]="..";
            images[0]=null;
            for (i = 1; i <= k; i++) {
                // Icons follow the directory test first, then a case-insensitive .ZIP or .RAR
                // suffix; other files get none.
                if (isDirectory(path+li[i-1])){
                    images[i]=imageFolder;
                }else if (li[i-1].toUpperCase().endsWith(".ZIP")){
                    images[i]=imageZip;
                }else if (li[i-1].toUpperCase().endsWith(".RAR")){
                    images[i]=imageRar;
                } else {
                    images[i]=null;
                }
                filelist[i]=li[i-1];
            }
        }
        setlist();
    }

    void setlist(){ // выбор файлов для распаковки
        // A new List replaces the old one on each call, and commandAction recognises it by
        // reference through the list field.
        list = new List("Выберите *.RAR, ZIP", List.IMPLICIT, filelist,images);
        list.addCommand(comback);
        list.setSelectCommand(comOK);
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    void domenu(int m) {
        if (m<0) {
            return;
        } else if (m==0) {
            if (jsr) {
                if (path.length()<2) {
                    destroyApp(false);
                    notifyDestroyed();
                } else {
                    // Strips the last component: for "e:/a/b/" (length 7) lastIndexOf('/', 5) is
                    // 3, so n is 4 and the parent is "e:/a/"; for a root like "e:/" nothing is
                    // found, n is 0 and the root list is shown.
                    int n=path.lastIndexOf('/', path.length()-2)+1;
                    if (n<0) getlist(""); else getlist(path.substring(0, n));                                   
                }
            } else {
                // Siemens paths shorter than four characters are drive roots like "0:/", whose
                // parent is the drive list; from the drive list itself (empty path) the MIDlet
                // exits.
                if (path.length()<4) {
                    if (path.length()>0) {
                        getlist("");
                    }
                    else {
                        destroyApp(false);
                        notifyDestroyed();
                    }
                }
                else {
                    int n=path.lastIndexOf('/', path.length()-2)+1;
                    getlist(path.substring(0, n));
               }
            }
        } else if (path.length()<1 || isDirectory(path+filelist[m])) {
            // JSR-75 names already end in "/"; Siemens names get one appended so later path joins
            // work.
            if (filelist[m].endsWith("/")) {
                getlist(path+filelist[m]);
            }
            else {       
                getlist(path+filelist[m]+"/");
           }
        } else {     
            // Only names ending in .RAR or .ZIP get the confirmation form whose OK starts
            // extraction of archname.
            archname=path+filelist[m];
            if ((archname.toUpperCase().endsWith(".RAR"))||(archname.toUpperCase().endsWith(".ZIP"))){
                form=new Form("");
                form.append("Распаковать архив:\n");
                form.append(archname);
                form.append("?");
                form.addCommand(comOK);
                form.addCommand(comcancel);
                form.setCommandListener(this);
                display.setCurrent(form);
            }
        }
    }


    /**
     * Little-endian 32-bit read: bytes 01 02 03 04 give 0x04030201.
     */
    public int getlong(byte[] buf, int pos) {
        return ((buf[pos]&0xff)|(buf[pos+1]&0xff)<<8|(buf[pos+2]&0xff)<<16| (buf[pos+3]&0xff)<<24);
    }

    /**
     * Stores the low three bytes of n little-endian; the top byte is dropped.
     */
    void int2bytes(int n,byte[] buf,int pos){
        buf[pos]=(byte)n;
        buf[pos+1]=(byte)(n>>8);
        buf[pos+2]=(byte)(n>>16);
    }

    /**
     * Little-endian 24-bit read, always non-negative.
     */
    int getint3b(byte[] buf,int pos){

         return ((buf[pos]&0xff)|(buf[pos+1]&0xff)<<8|(buf[pos+2]&0xff)<<16);
    }

    /**
     * Little-endian 16-bit read cast to short, so stored values 0x8000 and above come back
     * negative.
     */
    short getshort(byte[] buf, int pos) {
        return (short)((buf[pos]&0xff)|(buf[pos+1]&0xff)<<8);
    }

    /**
     * Assumes the end record fills the last 22 bytes, as it does when the archive has no comment;
     * otherwise the signature check fails and null is returned.
     */
    StreamConnection loadzipdir(String name) {
        StreamConnection con;
        InputStream is;
        try{
            con=(StreamConnection)Connector.open("file:///"+name);
            is=con.openInputStream();
        }catch(IOException e){return null;}
        byte[] b = new byte[pk0506size];
        try{
            int n;
            // available() is taken as the file length here.
            if ((n=is.available()-pk0506size)<0) {is.close(); con.close(); return null;}
            is.skip(n);
            is.read(b,0,pk0506size);
            if (getlong(b,0)!=pk0506) {is.close(); con.close(); return null;}
            // End record offsets 16, 12 and 8 hold the central directory's start offset, its size
            // and the entry count.
            int i=getlong(b,16);
            is.close();
            // The stream cannot move backwards, so a fresh stream is opened and skipped to the
            // directory start.
            is=con.openInputStream();
            is.skip(i);
            zipdir=new byte[getlong(b,12)];
            zipidx=new int[getshort(b,8)+1];
            is.read(zipdir,0,zipdir.length);
            i=1;
            // Each central header is 46 fixed bytes plus the name, extra and comment lengths at
            // offsets 28, 30 and 32; an entry with a 10-byte name and nothing else moves j by 56.
            for(int j=0,k=1; k<zipidx.length; k++) {
                if (getlong(zipdir,j)!=pk0102) {is.close(); con.close(); return null;}
                zipidx[i++]=j;
                j+=pk0102size+getshort(zipdir,j+28)+getshort(zipdir,j+30)+getshort(zipdir,j+32);
            }
            zipidx[0]=i-1;
            is.close();
            // The connection stays open so unpack can reopen streams on it; unzip closes it.
            return con;
        }catch(IOException e){return null;}
    }

    void unzip(String zipname) {
        if((con=loadzipdir(zipname))==null) return;
        int k,h;
        // Output folder is the archive path without its extension: "e:/a/x.zip" gives "e:/a/x/",
        // prefixed with the file URL in JSR-75 mode.
        String p=(jsr?"file:///":"") + zipname.substring(0,zipname.length()-4)+"/";
        if(jsr){ // Create dir "arname"
            try{
                fc=(FileConnection)Connector.open(p);
                if(!fc.exists()) fc.mkdir();
                fc.close();
            }catch(IOException e){
                return;
            }
        }
        // Output buffer and inflater window exist only for one extraction and are released at the
        // end.
        outbuf=new byte[outbufsize];
        inflater.alloc(zipwindowsize);
        try{
            // Entries go in directory order until Cancel or until free space is below the entry's
            // uncompressed size (offset 24) plus 10000; in JSR-75 mode freeSpace is fixed at
            // 16777215, so only an entry above 16767215 bytes stops the loop.
            for(h=1; h<=zipidx[0] && !stop && freeSpace()>=getlong(zipdir,(k=zipidx[h])+24)+10000; h++){
                String entry=decodeName(zipdir, k+pk0102size, getshort(zipdir,k+28));
                // In JSR-75 mode s is only the entry name because createfile joins it with p; in
                // Siemens mode s is the full path.
                String s= (jsr?"":p)+ entry;
                // Names ending in "/" are directory entries and are skipped, as are names with a
                // ".." segment; parent folders come from createfile.
                if(!s.endsWith("/") && isEntryInside(entry)) {    //Create files
                    if(jsr){
                        fc=createfile(p,s);
                        if(fc!=null){
                            os=fc.openOutputStream();
                            unpack(con, zipdir, k, outbuf, 0);
                            os.close();
                            fc.close();
                        }
                    }else{
                        handle=file.open(s);
                        unpack(con, zipdir, k, outbuf, 0);
                        file.close(handle);
                    }
                }
            }
            con.close();
        }catch(IOException e){}
        outbuf=null;
        inflater.free();
    }

    FileConnection createfile(String arname, String name) {
        // Creates each parent prefix in turn: for "a/b/c.txt" it opens "a/" then "a/b/" under
        // arname before creating the file.
        for(int i=0; (i=name.indexOf('/', i)+1)>0; ){
            try{
                fc=(FileConnection)Connector.open(arname+name.substring(0,i));
                if(!fc.exists()) fc.mkdir();
                fc.close();
            }catch(IOException e){
                return null;
            }
        }
        try{fc=(FileConnection)Connector.open(arname+name);
            if(!fc.exists()) fc.create();
        }catch(IOException e){return null;}
        // Returns the connection still open, also kept in fc; the caller opens the output stream
        // and closes both.
        return fc;
    }

    int unpack(StreamConnection con, byte[] zipdir, int pos,byte[] buf,int o) {
        // Central header offsets 42, 20 and 24 give the local header offset, compressed size and
        // uncompressed size.
        int i,j=0,k=getlong(zipdir,pos+42),len,packlen;
        packlen=getlong(zipdir, pos+20);
        len=getlong(zipdir, pos+24);
        // Empty entries write nothing, leaving the created file at zero length.
        if (len==0) return 0;
        inflater.reset(); // for the next new dataload
        try {         
            InputStream is=con.openInputStream();
            is.skip(k);
            is.read(localhead,0,30);
            if(jsr) {
                is.close();
                // JSR-75 reopens so the following skip counts from the archive start.
                is=con.openInputStream();
            }
            // Data starts after the 30-byte local header plus its own name and extra lengths at
            // offsets 26 and 28, which may differ from the central copy.
            is.skip(k+30+getshort(localhead,26)+getshort(localhead,28));
            // Equal sizes are treated as stored data and copied in pieces no larger than buf.
            if(packlen==len){
                do{
                    i=is.read(buf,o,len-j<buf.length-o?len-j:buf.length-o);
                    if(i<0) break;
                    if(!jsr)
                        file.write(handle, buf, o,i);
                    else
                        os.write(buf, o,i);
                    j+=i;
                    // The gauge cycles 1 to 8, then 0, once per chunk.
                    if(++percent>maxpercent) percent=0;
                    gauge.setValue(percent);
                }while(i>0&&j<len);
            } else {
                do {
                    // Compressed data is fed in chunks of at most 32768 bytes, the last one sized
                    // by the remaining packlen.
                    is.read(zipbuf,0,packlen<zipbufsize?packlen:zipbufsize);
                    inflater.setInput(zipbuf,0,packlen<zipbufsize?packlen:zipbufsize);
                    packlen-=zipbufsize;
                    try{ 
                        // Inflation repeats while it fills the whole output space, since more
                        // output may be pending; a shorter result means more input is needed.
                        do{
                            i=inflater.inflate(buf,o,buf.length-o);                 
                            if(!jsr)
                                file.write(handle, buf,o,i);
                            else
                                os.write(buf, o,i);
                            j+=i;
                            if(++percent>maxpercent) percent=0;
                            gauge.setValue(percent);
                            if(stop) {is.close(); return 0;}
                        }while(i==buf.length-o );
                    }catch(DataFormatException e){
                       is.close();
                       return 0;
                    }
                }while(j<len&&i!=0);
            }
            is.close();
            return j;
        }catch(IOException e){}
        return 0;
    }

    private static boolean isEntryInside(String name) {
        // Backslashes count as separators; a name is refused if any segment is exactly "..", so
        // "a/../b" fails while "..a/b" passes.
        String s=name.replace('\\', '/');
        int start=0;
        while(true){
            int end=s.indexOf('/', start);
            String seg=(end<0)?s.substring(start):s.substring(start,end);
            if(seg.equals("..")) return false;
            if(end<0) return true;
            start=end+1;
        }
    }

    static String decodeName(byte[] b,int o,int len) {
        // Bytes below 0x80 pass unchanged. Worked values: 0x80 gives 0x80-0x70+1024 = 1040
        // (U+0410), 0xE0 gives 0xE0-0xA0+1024 = 1088, 0xF0 gives 1025, 0xF1 gives 1105, and
        // 0xB0-0xDF or 0xF2-0xFF give -992+1024 = 32.
        char[] c=new char[len];
        for (int i=0; i<len; i++) {
            int ch=b[o+i]&0xff;
            if (ch>=0x80) { // CP866 Cyrillic to Unicode, anything else becomes a space
                if (ch<0xB0) {
                    ch-=0x70;
                } else if (ch>=0xE0&&ch<0xF0) {
                    ch-=0xA0;
                } else if (ch==0xF0) {
                    ch=1;
                } else if (ch==0xF1) {
                    ch=81;
                } else {
                    ch=-992;
                }
                ch+=1024;
            }
            c[i]=(char)ch;
        }
        return new String(c);
    }

    int UnpRead(int Addr, int Size) {
        // Fills rar.InBuf at Addr from the shared stream is; end of stream returns 0 and a read
        // error returns -1.
        try{ if((Size=is.read(rar.InBuf,Addr,Size))<0) Size=0; }catch(IOException e){ Size=-1; }
        if(++percent>maxpercent) percent=0;
        gauge.setValue(percent);
        return Size;
    }

    void UnpWrite(int Addr, int Size) {
        try{
            // Writes rar.Window bytes to the current output; a failure stops the decoder and the
            // block loop just as Cancel does.
            if(!jsr)
                file.write(handle, rar.Window, Addr, Size);
            else
                os.write(rar.Window, Addr, Size);
        }catch(IOException e){ rar.Suspended=true; stop=true; }
    }

    int unrar(String archname) {
        byte[] buf=new byte[256];
        String s=null;
        try {
            int head_type, head_flags, head_size;
            int pack_size, unp_size;
            int i,archive_size;
            con=(StreamConnection)Connector.open("file:///"+archname);
            is=con.openInputStream();
			String p=(jsr?"file:///":"") + archname.substring(0,archname.length()-4)+"/";//clear the rar name
            if(jsr){ // Create dir "arname"
                fc=(FileConnection)Connector.open(p);
                if(!fc.exists()) fc.mkdir();
                fc.close();
            }
            // available() serves as the archive length that bounds the block scan.
            archive_size=is.available();
            // The first three bytes must read "Rar"; shorter files or other signatures return 0.
            if(is.read(buf,0,7)<7||buf[0]!=0x52||buf[1]!=0x61||buf[2]!=0x72)  {
                con.close();
                is.close();
                return 0;
            }
            rar.UnpackInit(zipbuf,zipbuf.length);
            // Headers are scanned from offset 20; each step advances n by head_size plus pack_size
            // to the next header.
            for(int n=20; !stop && n<archive_size-10 ;) {
                // JSR-75 reopens the stream for every block so skip(n) is an absolute position.
                if(jsr) {
                    is.close();
                    is=con.openInputStream();
                }
                is.skip(n);
                if(is.read(buf,0,32)<32) break;
                // Header fields are little-endian: flags at 3, header size at 5, packed size at 7,
                // unpacked size at 11, version at 24, name length at 26, attribute byte at 28.
                head_type=buf[2]&0xff;
                head_flags=(buf[3]&0xff)+((buf[4]&0xff)<<8);
                head_size=(buf[5]&0xff)+ ((buf[6]&0xff)<<8);
                pack_size=(buf[7]&0xff)+((buf[8]&0xff)<<8)+ ((buf[9]&0xff)<<16)+((buf[10]&0xff)<<24);
                unp_size=(buf[11]&0xff)+((buf[12]&0xff)<<8)+ ((buf[13]&0xff)<<16)+((buf[14]&0xff)<<24);
                int UnpVer=buf[24]&0xff;
                int method=buf[25]&0xff;
                int nameLen=(buf[26]&0xff)+((buf[27]&0xff)<<8);
                // The name must fit in buf with room for the terminating zero, so a name of 256 or
                // more bytes ends the scan.
                if(nameLen>=buf.length)  {
                    break;
                }
                int file_attr=buf[28]&0xff;
                if(jsr) {
                    is.read(buf,0,nameLen);
                    buf[nameLen]=0;//End of line \0
                    s=decodeName(buf,0,nameLen).replace('\\', '/');
                }
                // Entries whose attribute has bit 0x10 set are passed over without creating
                // anything.
                if((file_attr&0x10)!=0){
                    n+=head_size+pack_size;
                    continue;
                }
                if(!jsr) {
                    is.read(buf,0,nameLen);
                    buf[nameLen]=0;//End of line \0
                    // Siemens mode stops all extraction when free space is below the packed size
                    // plus 10000 bytes.
                    if(file.spaceAvailable()<pack_size+10000)
                        break;
                    String entry=decodeName(buf,0,nameLen).replace('\\', '/');
                    if(!isEntryInside(entry)){
                        n+=head_size+pack_size;
                        continue;
                    }
                    handle=file.open(p+entry);
                }
                else {
                    // Names with a ".." segment, or whose file cannot be created, are passed over
                    // to the next block.
                    fc=isEntryInside(s)?createfile(p,s):null;
                    if(fc==null){
                        n+=head_size+pack_size;
                        continue;
                    }
                    os=fc.openOutputStream();
                    is.close();
                    is=con.openInputStream();
                }
                n+=head_size+pack_size;
                // n now points past this entry's data, so n-pack_size is where the data starts:
                // with n=20, head_size=40 and pack_size=1000, n becomes 1060 and the skip is 60.
                is.skip(n-pack_size);
                rar.DestUnpSize=unp_size;
                // Equal sizes are copied raw through zipbuf; an unpacked size of zero or less
                // writes nothing; other entries go to rar.DoUnpack with header flag bit 0x10 as
                // its boolean argument.
                if((unp_size==pack_size)||(unp_size<=0)) {
                    while(unp_size>0) {
                        i=unp_size<zipbuf.length?unp_size:zipbuf.length;
                        is.read(zipbuf,0,i);
                        if(!jsr)
                            file.write(handle, zipbuf, 0,i);
                        else
                            os.write(zipbuf, 0,i);
                        unp_size-=i;
                    }
                }
                else rar.DoUnpack(UnpVer,(head_flags&0x10)!=0);
                if(!jsr) file.close(handle); else { os.close(); fc.close(); }
            }
            is.close();
            con.close();
        }catch(IOException e){
            // Decoder resources are freed on both paths; the result is 0 after a bad signature or
            // I/O error and 1 otherwise.
            rar.UnpackFree();
            return 0;
        }
        rar.UnpackFree();
        return 1;
    }
    
    public void run() {
        process=true;
        // Anything not ending in .RAR is treated as ZIP; domenu only lets those two suffixes
        // through.
        if((archname.toUpperCase().endsWith(".RAR"))){
            unrar(archname);
        }else{
            unzip(archname);
        }
        // Re-listing the current folder makes the new output folder visible.
        getlist(path);
        process=false;
    }

    boolean isDirectory(String s) {
        if (jsr) {
            // FileConnection.list marks directories with a trailing "/", so the name alone
            // decides.
            return s.endsWith("/");
        } else {
            try {
                return file.isDirectory(s);
            } catch (IOException e) {
                return false;
            }
        }
    }

    int freeSpace(){
        // JSR-75 mode reports a fixed 16777215 bytes; Siemens mode uses real free space and falls
        // back to the same value on error.
        if(jsr)
            return 0x0FFFFFF;			// 16M
        else
            try {
                return file.spaceAvailable();
            }catch (IOException e){
                return 0x0FFFFFF;
            }
    }

    // directories first, then files
    String[]listFiles(String s) {
        if (!jsr) {
            try{
                return file.list(s);
            }catch(IOException e){return null;}
        }
        String[] f=null;
        int i=0;
        try{
            fc=(FileConnection)Connector.open("file:///"+s);
            // The first pass counts entries to size the array; two more passes put directory names
            // (ending "/") before file names.
            for(Enumeration e=fc.list(); e.hasMoreElements(); i++){e.nextElement();}
            if(i>0){
                f=new String[i];
                i=0;
                for(Enumeration e=fc.list(); e.hasMoreElements();){
                    if((s=(String)e.nextElement()).endsWith("/")) f[i++]=s;
                }
                for(Enumeration e=fc.list(); e.hasMoreElements();){
                    if(!(s=(String)e.nextElement()).endsWith("/")) f[i++]=s;
                }
            }
            fc.close();
        }catch(IOException e){}
        // Returns null for an empty folder or one that cannot be opened.
        return f;
    }

}
