/*
 * Marker interface that adds nothing to InstanceProvider; it only gives that contract a separate
 * type.
 */
package unnamed;

public interface ExtraPlayerCallback extends InstanceProvider {
}
