/* Stand-in for Paper 1.21's org.bukkit.event.Cancellable. */
package org.bukkit.event;

/** An event a listener may cancel. */
public interface Cancellable {

    boolean isCancelled();
}
