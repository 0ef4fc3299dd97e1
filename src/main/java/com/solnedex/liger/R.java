package com.solnedex.liger;

public final class R
{

	private R () { }

	public static final class color
	{
		private color() {}
		public static int liger_sfondo = 0x7f020004;
	}

	public static final class drawable
	{
		private drawable() {}
		public static int ic_liger_foreground = 0x7f040006;
	}

	public static final class mipmap
	{
		private mipmap() {}
		public static int ic_liger = 0x7f080000;
	}

	public static final class string
	{
		private string() {}
		public static int salvato = 0x7f090008;
	}

}
