// Stand-in for the FIT SDK (readable names, used by DebugFit): hears record messages.
package b.b.a;

public interface RecordListener {

	void onRecord(DataRecord dataRecord);
}
