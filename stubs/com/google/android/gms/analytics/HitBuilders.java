// Stand-in for Google Analytics (play-services): builds hits as plain maps, which the tracker drops.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** Event hit builder: a(category), b(action), a() builds. */
	public static class a {
		private final Map<String, String> hit = new HashMap<String, String>();

		public a a(String category) {
			hit.put("category", category);
			return this;
		}

		public a b(String action) {
			hit.put("action", action);
			return this;
		}

		public Map<String, String> a() {
			return hit;
		}
	}

	/** Screen view hit builder. */
	public static class d {
		public Map<String, String> a() {
			return new HashMap<String, String>();
		}
	}
}
