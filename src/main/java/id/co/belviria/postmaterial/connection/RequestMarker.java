/*
 * Declares an empty marker interface; implementing it requires no methods.
 */
package id.co.belviria.postmaterial.connection;

public interface RequestMarker {
}
