// Stand-in for the FIT SDK (readable names, used by DebugFit): hears every decoded message.
package b.b.a;

public interface MessageListener {

	void onMessage(Message message);
}
