// Stand-in for the FIT SDK (short names): the record message listener (com.garmin.fit.RecordMesgListener), fed by ce.
package com.b.a;

public interface dd {

	void a(dc mesg);
}
