/*
 * Carries stream reads from Java to managed code. onRead passes its byte array unchanged to the
 * native n_onRead, which the static initializer registers with the managed runtime. refList and
 * its two methods keep objects reachable for the managed peer.
 */
package mono.com.zalvivan.android.hs2btlib.core.nativeapi.manager;

public class IStreamNotificationListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.nativeapi.manager.IStreamNotificationListener
{
	public static final String __md_methods;
	static {
		// A single entry whose signature ([B)V means one byte array in and no result.
		__md_methods = 
			"n_onRead:([B)V:GetOnRead_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IStreamNotificationListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IStreamNotificationListenerImplementor, HS2BTLib", IStreamNotificationListenerImplementor.class, __md_methods);
	}


	public IStreamNotificationListenerImplementor ()
	{
		super ();
		if (getClass () == IStreamNotificationListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IStreamNotificationListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onRead (byte[] p0)
	{
		n_onRead (p0);
	}

	private native void n_onRead (byte[] p0);

	/**
	 * Stays null until the first monodroidAddReference call, and clearing a null list is skipped.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
