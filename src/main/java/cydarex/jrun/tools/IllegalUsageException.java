/*
 * Checked exception for bad descriptor input; main answers it with the usage text and status 1.
 */
package cydarex.jrun.tools;

class IllegalUsageException extends Exception
{
    IllegalUsageException(String str)
    {
        super(str);
    }
}
