/*
 * Abstract base declaring one package-private deploy step that may throw IOException.
 */
package cydarex.jrun.tools;

abstract class WarContent
{
    abstract void deploy() throws java.io.IOException;
}
