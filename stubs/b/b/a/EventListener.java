// Stand-in for the FIT SDK (readable names, used by DebugFit): hears event messages.
package b.b.a;

public interface EventListener {

	void onEvent(Event event);
}
