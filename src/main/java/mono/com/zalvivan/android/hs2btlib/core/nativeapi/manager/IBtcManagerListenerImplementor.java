/*
 * Passes IBtcManagerListener callbacks from Java to a managed .NET runtime. Each public listener
 * method hands its arguments unchanged to a private native n_ method of the same name. A static
 * initializer registers the class and a table of these native methods with mono.android.Runtime
 * before any instance exists. The constructor then activates the managed peer, and refList keeps
 * Java objects reachable on that peer's behalf.
 */
package mono.com.zalvivan.android.hs2btlib.core.nativeapi.manager;

public class IBtcManagerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.nativeapi.manager.IBtcManagerListener
{
	/**
	 * Method table for Runtime.register, with one newline-terminated entry per native method. Each
	 * entry has colon-separated fields for the n_ name, its JNI signature, a handler getter name,
	 * and the managed type with its assembly. An entry's signature must change together with its
	 * native declaration.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onConnect:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BtcManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleDevice;)V:GetOnConnect_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BtcManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerInvoker, HS2BTLib\n" +
			"n_onConnectionLost:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BtcManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleDevice;)V:GetOnConnectionLost_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BtcManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerInvoker, HS2BTLib\n" +
			"n_onDisableReadStreamNotification:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BtcManager;I)V:GetOnDisableReadStreamNotification_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BtcManager_IHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerInvoker, HS2BTLib\n" +
			"n_onDisconnect:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BtcManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleDevice;)V:GetOnDisconnect_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BtcManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerInvoker, HS2BTLib\n" +
			"n_onEnableReadStreamNotification:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BtcManager;I)V:GetOnEnableReadStreamNotification_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BtcManager_IHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerInvoker, HS2BTLib\n" +
			"n_onWriteStream:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BtcManager;I[B)V:GetOnWriteStream_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BtcManager_IarrayBHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerInvoker, HS2BTLib\n" +
			"";
		// Runs once, when the class is initialized, so registration happens before any constructor
		// or callback.
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerImplementor, HS2BTLib", IBtcManagerListenerImplementor.class, __md_methods);
	}


	public IBtcManagerListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates its managed peer here, with an empty
		// signature and no arguments. For a subclass the check fails and this call is skipped.
		if (getClass () == IBtcManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBtcManagerListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	/**
	 * This and each callback below forwards its arguments as they are, with no check or copy on
	 * the Java side. A null manager, device or array therefore reaches the native method
	 * unchanged.
	 */
	public void onConnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2)
	{
		n_onConnect (p0, p1, p2);
	}

	private native void n_onConnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2);


	public void onConnectionLost (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2)
	{
		n_onConnectionLost (p0, p1, p2);
	}

	private native void n_onConnectionLost (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2);


	public void onDisableReadStreamNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1)
	{
		n_onDisableReadStreamNotification (p0, p1);
	}

	private native void n_onDisableReadStreamNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1);


	public void onDisconnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2)
	{
		n_onDisconnect (p0, p1, p2);
	}

	private native void n_onDisconnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2);


	public void onEnableReadStreamNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1)
	{
		n_onEnableReadStreamNotification (p0, p1);
	}

	private native void n_onEnableReadStreamNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1);


	public void onWriteStream (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, byte[] p2)
	{
		n_onWriteStream (p0, p1, p2);
	}

	private native void n_onWriteStream (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BtcManager p0, int p1, byte[] p2);

	/**
	 * Created lazily by the first added reference, and it keeps each added object reachable from
	 * this instance until it is cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated. If nothing was ever added, the list is still null
	 * and the call does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
