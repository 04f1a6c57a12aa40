// Stand-in for the jazzlib library's DataFormatException: thrown by Inflater on broken deflate data
package jazzlib;

public class DataFormatException extends Exception {
    public DataFormatException(String s) { super(s); }
}
