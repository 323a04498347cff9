package cydarex.jrun.naming.jdbc;

/**
 * Codes of the name-space protocol; NameSpaceServer implements it but writes its codes as
 * plain numbers.
 */
public interface NameSpaceConstants {
}
