/*
 * Turns a resource path into a real filesystem path for resource containers.
 */
package cydarex.jrun.servlet;

interface RealPathResolver {
    String getRealPath(String path);
}
