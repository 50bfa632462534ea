/*
 * Forwards firmware upload callbacks from HSFirmwareUploader to a managed .NET listener. Loading
 * the class registers four native methods, construction activates the managed peer, and each
 * public method passes its arguments unchanged to its native counterpart. A reference list holds
 * objects alive for the peer.
 */
package mono.com.zalvivan.android.hs2btlib.core.application.firmwareHandler;

public class HSFirmwareUploader_OnUploaderListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zalvivan.android.hs2btlib.core.application.firmwareHandler.HSFirmwareUploader.OnUploaderListener
{
	public static final String __md_methods;
	static {
		// Each colon-separated entry gives a native name, JNI signature, handler getter and
		// invoker type. (II)V marks onProgress taking two ints, (I)V the single int error, and
		// (Z)V the boolean finish flag.
		__md_methods = 
			"n_onProgress:(II)V:GetOnProgress_IIHandler:Com.Zalvivan.Android.Hs2btlib.Core.Application.FirmwareHandler.HSFirmwareUploader/IOnUploaderListenerInvoker, HS2BTLib\n" +
			"n_onUnexpectedDisconnection:()V:GetOnUnexpectedDisconnectionHandler:Com.Zalvivan.Android.Hs2btlib.Core.Application.FirmwareHandler.HSFirmwareUploader/IOnUploaderListenerInvoker, HS2BTLib\n" +
			"n_onUploadError:(I)V:GetOnUploadError_IHandler:Com.Zalvivan.Android.Hs2btlib.Core.Application.FirmwareHandler.HSFirmwareUploader/IOnUploaderListenerInvoker, HS2BTLib\n" +
			"n_onUploadFinished:(Z)V:GetOnUploadFinished_ZHandler:Com.Zalvivan.Android.Hs2btlib.Core.Application.FirmwareHandler.HSFirmwareUploader/IOnUploaderListenerInvoker, HS2BTLib\n" +
			"";
		mono.android.Runtime.register ("Com.Zalvivan.Android.Hs2btlib.Core.Application.FirmwareHandler.HSFirmwareUploader+IOnUploaderListenerImplementor, HS2BTLib", HSFirmwareUploader_OnUploaderListenerImplementor.class, __md_methods);
	}


	public HSFirmwareUploader_OnUploaderListenerImplementor ()
	{
		super ();
		// Only direct instances, not subclasses, are activated as this managed type.
		if (getClass () == HSFirmwareUploader_OnUploaderListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zalvivan.Android.Hs2btlib.Core.Application.FirmwareHandler.HSFirmwareUploader+IOnUploaderListenerImplementor, HS2BTLib", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Both ints are forwarded in the same order, with no range check or conversion here.
	 */
	public void onProgress (int p0, int p1)
	{
		n_onProgress (p0, p1);
	}

	private native void n_onProgress (int p0, int p1);


	public void onUnexpectedDisconnection ()
	{
		n_onUnexpectedDisconnection ();
	}

	private native void n_onUnexpectedDisconnection ();


	public void onUploadError (int p0)
	{
		n_onUploadError (p0);
	}

	private native void n_onUploadError (int p0);


	public void onUploadFinished (boolean p0)
	{
		n_onUploadFinished (p0);
	}

	private native void n_onUploadFinished (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears held references only if monodroidAddReference has already created the list; calling
	 * it before any add is a no-op.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
