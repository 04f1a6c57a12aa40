// Stand-in for the Siemens phones' file API: drive N: ("N:/a/b") is the folder N
// of <user.home>/.microemulator/filesystem
package com.siemens.mp.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class File {
    Vector handles=new Vector();

    public static java.io.File disk(String name) {
        return new java.io.File(System.getProperty("user.home")+"/.microemulator/filesystem/"+name.replaceFirst(":", ""));
    }

    // a handle to write the named file; its missing folders are made
    public int open(String name) throws IOException {
        java.io.File f=disk(name);
        f.getParentFile().mkdirs();
        handles.addElement(new FileOutputStream(f));
        return handles.size()-1;
    }

    public void write(int handle, byte[] b, int off, int len) throws IOException {
        ((FileOutputStream)handles.elementAt(handle)).write(b, off, len);
    }

    public void close(int handle) throws IOException {
        ((FileOutputStream)handles.elementAt(handle)).close();
        handles.setElementAt(null, handle);
    }

    public int spaceAvailable() throws IOException {
        return (int)Math.min(disk("").getUsableSpace(), Integer.MAX_VALUE);
    }

    public boolean isDirectory(String name) throws IOException {
        return disk(name).isDirectory();
    }

    public String[] list(String name) throws IOException {
        String[] l=disk(name).list();
        if(l==null) throw new IOException("No folder "+name);
        return l;
    }
}
