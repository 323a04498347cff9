/*
 * Maps a program counter to its source line and source file.
 */
package cydarex.jrun.scripting;

public interface LineNumberTable {
    public abstract int getSourceLine(int pc);
    public abstract String getSourceFile(int pc);
}
