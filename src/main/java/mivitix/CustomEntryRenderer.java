/*
 * Java-side peer of a managed entry renderer run by the Mono runtime. The static block registers
 * the class with its managed type name. Every constructor lets the parent build the view first and
 * then activates the managed instance, passing a signature string that describes the constructor's
 * arguments, while refList holds objects the managed side wants kept alive.
 */
package mivitix;


public class CustomEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The list of forwarded methods is empty, since this class declares no native callbacks.
		mono.android.Runtime.register ("SetApp.Droid.CustomEntryRenderer, SetApp.Droid", CustomEntryRenderer.class, __md_methods);
	}


	public CustomEntryRenderer (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		// The exact-class check leaves activation to a subclass's own constructor, so it never
		// happens twice.
		if (getClass () == CustomEntryRenderer.class)
			mono.android.TypeManager.Activate ("SetApp.Droid.CustomEntryRenderer, SetApp.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}


	public CustomEntryRenderer (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		if (getClass () == CustomEntryRenderer.class)
			mono.android.TypeManager.Activate ("SetApp.Droid.CustomEntryRenderer, SetApp.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}


	public CustomEntryRenderer (android.content.Context p0)
	{
		super (p0);
		if (getClass () == CustomEntryRenderer.class)
			mono.android.TypeManager.Activate ("SetApp.Droid.CustomEntryRenderer, SetApp.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily, and it only grows until monodroidClearReferences empties it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
