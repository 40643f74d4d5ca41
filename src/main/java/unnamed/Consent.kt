package unnamed

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/** The user's ad consent, through the UMP SDK. */
object ConsentManager {
    lateinit var consentInformation: ConsentInformation
    val consentRequestParams = ConsentRequestParameters()

    @JvmStatic
    fun init(context: Context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context)
    }

    @JvmStatic
    fun canRequestAds() = ::consentInformation.isInitialized && consentInformation.canRequestAds()
}

/** After a consent update: the form if one is required, then the action. */
class ConsentUpdateListener(
    private val activity: Activity,
    private val action: UnitCallback,
    private val callback: ConsentForm.OnConsentFormDismissedListener
) : ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentInfoUpdateSuccess() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
            callback.onConsentFormDismissed(error)
            action.invoke()
        }
    }
}

/** A failed consent update still runs the action: consent given before may allow ads. */
class ConsentFailureListener(private val action: UnitCallback) : ConsentInformation.OnConsentInfoUpdateFailureListener {
    override fun onConsentInfoUpdateFailure(error: FormError) {
        LogUtils.log("consent update failed: ${error.errorCode} ${error.message}")
        action.invoke()
    }
}

/** The end of the consent step: starts the ads once consent allows. */
class IndexedAction(val kind: Int) : UnitCallback {
    override fun invoke() = AdsManager.instance.initialize()
}

/** Logs a consent form's error. */
class IndexedCallback(val kind: Int) : ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(error: FormError?) {
        if (error != null) LogUtils.log("consent form: ${error.errorCode} ${error.message}")
    }
}
