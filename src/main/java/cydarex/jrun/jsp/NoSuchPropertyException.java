package cydarex.jrun.jsp;

/**
 * Thrown by BeanUtils when a bean has no property of the given name.
 */
public class NoSuchPropertyException extends Exception {

    /**
     * Only the message is kept; no separate property name field exists.
     */
    public NoSuchPropertyException(String message) {
        super(message);
    }
}
