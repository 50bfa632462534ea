/*
 * Bridges the Java IBleManagerListener callback interface to a managed implementation that runs
 * under the Mono Android runtime. When the class loads, its static block registers the table of
 * native callback methods with that runtime. Construction activates the managed peer object. Each
 * of the twelve public callbacks then hands its arguments, unchanged, to a private native method
 * whose body runs on the managed side. refList keeps Java objects reachable for the managed peer
 * from monodroidAddReference until monodroidClearReferences empties it.
 */
package mono.com.zalvivan.android.hs2btlib.core.nativeapi.manager;

/**
 * Implementing IGCUserPeer lets the runtime call the two monodroid reference methods at the bottom
 * of the class; implementing IBleManagerListener lets the BLE manager deliver its events to this
 * object.
 */
public class IBleManagerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.nativeapi.manager.IBleManagerListener
{
	/**
	 * Newline-separated records, one per native callback. Each record has four colon-separated
	 * parts: the n_ method name, its JNI type signature, the name of the managed handler getter,
	 * and the assembly-qualified managed invoker type. A record must match its native declaration
	 * below exactly, or the binding for that method will not line up.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAdapterStateChange:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;Z)V:GetOnAdapterStateChange_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ZHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onConnect:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleDevice;)V:GetOnConnect_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onDeviceDiscovered:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleDevice;)V:GetOnDeviceDiscovered_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onDisableCharacteristicNotification:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleCharacteristic;)V:GetOnDisableCharacteristicNotification_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleCharacteristic_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onDisconnect:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleDevice;)V:GetOnDisconnect_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleDevice_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onDiscoverDevicesError:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;I)V:GetOnDiscoverDevicesError_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_IHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onDiscoverServices:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILjava/util/List;)V:GetOnDiscoverServices_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILjava_util_List_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onEnableCharacteristicNotification:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleCharacteristic;)V:GetOnEnableCharacteristicNotification_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleCharacteristic_Handler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onMtuSet:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;II)V:GetOnMtuSet_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_IIHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onReadCharacteristic:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleCharacteristic;[B)V:GetOnReadCharacteristic_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleCharacteristic_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onStopDiscoverDevices:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;I)V:GetOnStopDiscoverDevices_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_IHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n" +
			"n_onWriteCharacteristic:(Lcom/zalvivan/android/hs2btlib/core/nativeapi/manager/BleManager;ILcom/zalvivan/android/hs2btlib/core/nativeapi/model/BleCharacteristic;[B)V:GetOnWriteCharacteristic_Lcom_zalvivan_android_hs2btlib_core_nativeapi_manager_BleManager_ILcom_zalvivan_android_hs2btlib_core_nativeapi_model_BleCharacteristic_arrayBHandler:Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerInvoker, HS2BTLib\n";
		// Runs once, during class initialization, so registration is done before any instance
		// exists or any n_ method can be reached. If the native methods were never bound, calling
		// them would throw UnsatisfiedLinkError, as with any unbound JNI native method. The first
		// argument names the managed type that backs this Java class.
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerImplementor, HS2BTLib", IBleManagerListenerImplementor.class, __md_methods);
	}
	
	public IBleManagerListenerImplementor ()
	{
		super ();
		// The exact-class test means only a plain IBleManagerListenerImplementor activates this
		// managed type here; an instance of a subclass skips the call. The empty signature string
		// and empty argument array pair with the no-argument constructor.
		if (getClass () == IBleManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Nativeapi.Manager.IBleManagerListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}
	
	
	/**
	 * Like the other callbacks below, this method has no Java-side logic: any behaviour, and any
	 * exception thrown back, comes from the managed implementation reached through
	 * n_onAdapterStateChange.
	 */
	public void onAdapterStateChange (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, boolean p1)
	{
		n_onAdapterStateChange (p0, p1);
	}
	
	private native void n_onAdapterStateChange (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, boolean p1);
	
	
	/**
	 * The BleManager, int and BleDevice pass through as received. The int's meaning is decided by
	 * the caller and the managed handler, not here.
	 */
	public void onConnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2)
	{
		n_onConnect (p0, p1, p2);
	}
	
	private native void n_onConnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2);
	
	
	public void onDeviceDiscovered (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2)
	{
		n_onDeviceDiscovered (p0, p1, p2);
	}
	
	private native void n_onDeviceDiscovered (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2);
	
	
	public void onDisableCharacteristicNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2)
	{
		n_onDisableCharacteristicNotification (p0, p1, p2);
	}
	
	private native void n_onDisableCharacteristicNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2);
	
	
	public void onDisconnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2)
	{
		n_onDisconnect (p0, p1, p2);
	}
	
	private native void n_onDisconnect (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleDevice p2);
	
	
	public void onDiscoverDevicesError (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1)
	{
		n_onDiscoverDevicesError (p0, p1);
	}
	
	private native void n_onDiscoverDevicesError (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1);
	
	
	/**
	 * The List is raw and untyped here, so no element-type check happens on the Java side before
	 * it crosses to managed code.
	 */
	public void onDiscoverServices (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, java.util.List p2)
	{
		n_onDiscoverServices (p0, p1, p2);
	}
	
	private native void n_onDiscoverServices (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, java.util.List p2);
	
	
	public void onEnableCharacteristicNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2)
	{
		n_onEnableCharacteristicNotification (p0, p1, p2);
	}
	
	private native void n_onEnableCharacteristicNotification (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2);
	
	
	/**
	 * Both int arguments are forwarded in their original order; swapping them in either the public
	 * or the native signature would break the JNI signature recorded in __md_methods.
	 */
	public void onMtuSet (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, int p2)
	{
		n_onMtuSet (p0, p1, p2);
	}
	
	private native void n_onMtuSet (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, int p2);
	
	
	/**
	 * The byte array reference is passed straight to the native method with no copy made in this
	 * class.
	 */
	public void onReadCharacteristic (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2, byte[] p3)
	{
		n_onReadCharacteristic (p0, p1, p2, p3);
	}
	
	private native void n_onReadCharacteristic (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2, byte[] p3);
	
	
	public void onStopDiscoverDevices (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1)
	{
		n_onStopDiscoverDevices (p0, p1);
	}
	
	private native void n_onStopDiscoverDevices (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1);
	
	
	/**
	 * Same shape as onReadCharacteristic. Its record in __md_methods uses the [B signature for the
	 * byte array.
	 */
	public void onWriteCharacteristic (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2, byte[] p3)
	{
		n_onWriteCharacteristic (p0, p1, p2, p3);
	}
	
	private native void n_onWriteCharacteristic (com.zalvivan.android.hs2btlib.core.nativeapi.manager.BleManager p0, int p1, com.zalvivan.android.hs2btlib.core.nativeapi.model.BleCharacteristic p2, byte[] p3);
	
	/**
	 * Null until the first monodroidAddReference call, so instances that never receive references
	 * allocate no list.
	 */
	private java.util.ArrayList refList;
	/**
	 * Adding to a field of this object keeps obj reachable from Java for as long as this object is
	 * reachable and the list is not cleared. Duplicates are kept, because ArrayList does not
	 * deduplicate.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation; the first call builds the list and later calls reuse it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Empties the list but keeps it allocated. The null check makes a call before any reference
	 * was added a no-op rather than a NullPointerException.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
