/*
 * Shows a login form, checks that both fields are filled, and sends the credentials to the eguide
 * manager's backend. On creation it also asks for the eguide list filtered by slug and uses the
 * first result to set the title, the logo and an optional access-request email button. A
 * successful response is accepted only if it lists the current eguide slug, when there is one. The
 * account is then stored, the eguide cache is cleared, and the activity forwards a next intent or
 * opens the home screen before finishing with RESULT_OK. A 401 error and a rejected slug both end
 * in onLoginFail, while other errors go to the base class handler.
 */
package com.zalvalor.eguide.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.VolleyError
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.getEGuideSlugOrNull
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.api.requests.EGuideListRequest
import com.zalvalor.eguide.api.requests.LoginRequest
import com.zalvalor.eguide.api.setNetworkImage
import com.zalvalor.eguide.eguide.EGuideManager
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.utils.createEmailIntent
import com.zalvalor.eguide.utils.playAnimation
import io.sentry.Sentry
import java.net.HttpURLConnection

/**
 * The activity that lets the user log in, optionally for a selected eguide.
 */
class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val passwordField = findViewById<EditText>(R.id.editPassword)
        // The keyboard's done action submits like the login button; returning true marks the
        // action handled, false leaves other actions to the default handling.
        passwordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked()
                true
            }
            else {
                false
            }
        }

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // The button's own label is sent as the tracked value.
            trackEvent("ui_action", "button_click", (it as TextView).text)
            onLoginClicked()
        }

        try {
            // Only the first matching eguide is used, so an empty result leaves the default title
            // and neither a logo nor a request button.
            sendRequest(EGuideListRequest(megApplication.eGuideManager.backend, this, this,
                    params = mapOf("slug" to eGuideSlug),
                    listener = {
                        it.objects.firstOrNull()?.let(this::onEGuideLoaded)
                    }))
        }
        catch (ex: EGuideManager.NoSelectedEGuide) {
            // Without a selected eguide the login form is still usable, just without the eguide details.
        }
    }

    fun animateShake() {
        val loginForm = findViewById<View>(R.id.loginLayout)
        loginForm.playAnimation(R.anim.shake)
    }

    fun onEGuideLoaded(eGuide: EGuide) {
        title = eGuide.name

        // The logo path is joined to the backend base URL and the image width is capped at the
        // logo_max_width dimension.
        eGuide.institution.logo?.let {
            val logoImage = findViewById<ImageView>(R.id.imgLogo)
            logoImage.setNetworkImage(megApplication.volley.imageLoader,
                    megApplication.eGuideManager.backend.prependBaseUrl(it),
                    this, resources.getDimension(R.dimen.logo_max_width).toInt())
        }

        // Comparing with false makes a null address and a blank one both skip this block, so the
        // button only appears for an address with visible characters.
        if (eGuide.accessRequestEmailAddress?.isBlank() == false) {
            val requestLoginButton = findViewById<View>(R.id.btnRequestLogin)
            requestLoginButton.visibility = View.VISIBLE
            requestLoginButton.setOnClickListener {
                val intent = createEmailIntent(eGuide.accessRequestEmailAddress, eGuide.accessRequestEmailSubject, eGuide.accessRequestEmailBody)

                try {
                    startActivity(intent)
                }
                catch (ex: Exception) {
                    Sentry.capture(ex)
                    Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun onLoginClicked() {
        val emailField = findViewById<EditText>(R.id.editUsername)
        val passwordField = findViewById<EditText>(R.id.editPassword)

        // Errors from an earlier attempt are cleared so only the current problem is shown.
        emailField.error = null
        passwordField.error = null

        // The username is checked first, so with both fields empty only the username error
        // appears.
        when {
            emailField.text.isEmpty() -> {
                emailField.error = getString(R.string.username_prompt)
                emailField.requestFocus()
                animateShake()
            }
            passwordField.text.isEmpty() -> {
                passwordField.error = getString(R.string.password_prompt)
                passwordField.requestFocus()
                animateShake()
            }
            else -> login(emailField.text.toString(), passwordField.text.toString())
        }
    }

    fun login(username: String, password: String) {
        setProgressVisible(true)
        sendRequest(LoginRequest(megApplication.eGuideManager.backend, username, password, {
            // A null slug means no eguide restriction and any successful response is accepted;
            // with slug "a" and eguideSlugs ["b"] the login is treated as failed.
            val slug = getEGuideSlugOrNull()

            // The login fails if the selected eguide isn't accessible for this user.
            if (slug != null && !it.eguideSlugs.contains(slug)) {
                onLoginFail()
            }
            else {
                onLoginSuccessful(it, slug)
            }
        }, this))
    }

    private fun onLoginFail() {
        setProgressVisible(false)
        animateShake()
        val passwordField = findViewById<TextView>(R.id.editPassword)
        passwordField.error = getText(R.string.invalid_username_password)
        passwordField.requestFocus()
    }

    private fun onLoginSuccessful(loginResponse: LoginResponse, eGuideSlug: String?) {
        megApplication.accountManager.setUserLoggedIn(loginResponse)
        // Clearing the cache means nothing loaded before this login is served from it afterwards.
        megApplication.eGuideLoader.eGuideCache.evictAll()
        Toast.makeText(this, getString(R.string.logged_in_success), Toast.LENGTH_LONG).show()
        trackEvent("ui_action", "login", "Login")

        // A next intent takes priority over the slug; with neither, nothing is started and the
        // caller just receives RESULT_OK.
        if (this.intent.hasExtra(EXTRA_NEXT_INTENT)) {
            val nextIntent = this.intent.getParcelableExtra<Intent>(EXTRA_NEXT_INTENT)
            nextIntent?.categories?.remove(Intent.CATEGORY_LAUNCHER) // Drop the launcher category before forwarding the intent
            startActivity(nextIntent)
        }
        else if (eGuideSlug != null) {
            startActivity(HomeActivity.createIntent(this, eGuideSlug))
        }

        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onErrorResponse(error: VolleyError) {
        setProgressVisible(false)

        // This is null when there was no HTTP response, which then falls through to the base
        // handler.
        val statusCode = error.networkResponse?.statusCode

        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            onLoginFail()
        }
        else {
            super.onErrorResponse(error)
        }
    }

    fun setProgressVisible(progressVisible: Boolean) {
        // Uses the base class overload with the login form's view id.
        setProgressVisible(progressVisible, R.id.loginForm)
    }

    companion object {
        // Passes on an intent to start once the user has logged in.
        const val EXTRA_NEXT_INTENT = "next-intent"

        fun createIntent(context: Context, eGuideSlug: String? = null, next: Intent? = null): Intent {
            val intent = Intent(context, LoginActivity::class.java)

            if (eGuideSlug != null) {
                // The slug is stored under the key "eguide-slug" only when given, so no extra is
                // added for a null slug.
                intent.putExtra("eguide-slug", eGuideSlug)
            }

            if (next != null) {
                intent.putExtra(EXTRA_NEXT_INTENT, next)
            }

            return intent
        }

        /**
         * Takes the slug from the eguide and adds no next intent.
         */
        fun createIntent(context: Context, eGuide: EGuide): Intent {
            return createIntent(context, eGuide.slug)
        }
    }
}
