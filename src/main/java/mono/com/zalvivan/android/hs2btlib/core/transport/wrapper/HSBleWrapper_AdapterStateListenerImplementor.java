/*
 * Forwards adapter state changes, a single boolean, from Java into a managed listener in the Mono
 * runtime. The static block registers the native method once when the class loads, and the
 * constructor creates the managed peer. After that, onAdapterStateChange hands its value straight
 * across to the peer.
 */
package mono.com.zalvivan.android.hs2btlib.core.transport.wrapper;

public class HSBleWrapper_AdapterStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.transport.wrapper.HSBleWrapper.AdapterStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the native name, JNI signature, handler getter and managed type; (Z)V
		// takes one boolean and returns nothing.
		__md_methods = 
			"n_onAdapterStateChange:(Z)V:GetOnAdapterStateChange_ZHandler:Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper/IAdapterStateListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IAdapterStateListenerImplementor, HS2BTLib", HSBleWrapper_AdapterStateListenerImplementor.class, __md_methods);
	}


	public HSBleWrapper_AdapterStateListenerImplementor ()
	{
		super ();
		if (getClass () == HSBleWrapper_AdapterStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Transport.Wrapper.HSBleWrapper+IAdapterStateListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	public void onAdapterStateChange (boolean p0)
	{
		n_onAdapterStateChange (p0);
	}

	private native void n_onAdapterStateChange (boolean p0);

	/**
	 * Keeps objects that the managed peer references reachable from Java; the list is made on the
	 * first add.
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
