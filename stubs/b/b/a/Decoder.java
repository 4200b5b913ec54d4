// Stand-in for the FIT SDK (readable names, used by DebugFit): the decoder, com.garmin.fit.Decode;
// read(InputStream, Broadcaster) is its read(InputStream, MesgListener).
package b.b.a;

import com.garmin.fit.Decode;

public class Decoder extends Decode {
}
