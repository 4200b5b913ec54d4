// Stand-in for the FIT SDK (readable names, used by DebugFit): hears lap, session and activity messages.
package b.b.a;

public interface SummaryListener {

	void onSummary(Summary summary);
}
