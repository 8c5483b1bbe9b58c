package com.lanvevo.meijia.storage;

public interface Field {
		// Name of the column in the db
		public String name();

		public int index();

		// The type of the column when in the SQLite db
		public String type();
		
		public class Status {
			public static final String YES = "y";
			public static final String NO = "n";
			public static final String NORMAL = "0";
			public static final String SEND_ERROR = "1";
			public static final String DRAFT = "2";
		}
}
