/*
 * Shows a health screen with an overlay-permission section and a list of network domains, both
 * driven by a HealthViewModel shared at activity scope. onCreateView builds one row per domain and
 * keeps each name view in domainViews. onViewCreated binds the views, then collects the domains
 * flow into setDomainsView and animates a loader while checks run. The permission section is
 * redrawn on view creation, on resume and after returning from the settings screen the button
 * opens. Because the grant can arrive late, the result callback polls for it.
 */
package com.sybetra.android.ui.player

import android.content.Intent
import android.graphics.drawable.Animatable
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.sybetra.android.R
import com.sybetra.android.databinding.HealthFragmentBinding
import com.sybetra.android.util.Log

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HealthFragment : Fragment() {

	private lateinit var vb: HealthFragmentBinding

	private val healthViewModel : HealthViewModel by activityViewModels()

	private lateinit var overlayPermissionResultLauncher: ActivityResultLauncher<Intent>

	/**
	 * Keyed by domain name and filled only in onCreateView, so setDomainsView can update only
	 * domains present then; a repeated name keeps just the last row's view.
	 */
	private val domainViews = mutableMapOf<String,TextView>()

	override fun onCreate(
		savedInstanceState: Bundle?,
	) {
		super.onCreate(
			savedInstanceState,
		)

		// Registered in onCreate because the Activity Result API requires registration before the
		// fragment is started.
		overlayPermissionResultLauncher = registerForActivityResult(
			contract =ActivityResultContracts.StartActivityForResult(),
		) {
			var permissionViewUpdated = checkIfShouldAndUpdatePermissionView()

			// The permission may be granted with a delay, so poll for it a few times
			if( !permissionViewUpdated && !pollingForPermissionStarted ) {
				// Runs in the fragment's scope, not the view's; isActive ends the loop once that
				// scope is cancelled.
				lifecycleScope.launch {

					Log.d(
						tag = "HEALTH FRAGMENT",
						message = "Polling for permission STARTED",
					)

					pollingForPermissionStarted = true
					var retriesLeft = 10

					while( isActive && pollingForPermissionStarted ) {
						// Decrementing before the check gives at most 10 checks: after the tenth,
						// retriesLeft is 0 and the loop stops, about nine seconds after the first
						// check.
						retriesLeft--

						permissionViewUpdated = checkIfShouldAndUpdatePermissionView()

						Log.d(
							tag = "HEALTH FRAGMENT",
							message = "Check for permission result: $permissionViewUpdated",
						)

						// Resetting the flag on either exit lets a later settings result start a
						// fresh poll.
						if( permissionViewUpdated || retriesLeft <= 0 ) {
							pollingForPermissionStarted = false
							break
						}

						delay(1_000)
					}

					Log.d(
						tag = "HEALTH FRAGMENT",
						message = "Polling for permission FINISHED",
					)
				}
			}
		}
	}

	private var pollingForPermissionStarted = false

	/**
	 * Returns true only when the permission applies and is granted; it then redraws the section
	 * and asks the view model to refresh its warning. On false nothing is touched.
	 */
	internal fun checkIfShouldAndUpdatePermissionView(): Boolean {
		if ( healthViewModel.manageOverlayPermissionAvailable && Settings.canDrawOverlays(requireContext()) ) {
			setPermissionView()
			healthViewModel.updateHealthWarning()
			return true
		}

		return false
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		val root = inflater.inflate(
			R.layout.health_fragment,
			container,
			false,
		)

		val domainLayouts = root.findViewById<LinearLayout>(R.id.health_domains_layout)

		// Reads the current value once, so rows exist only for domains known at this moment.
		healthViewModel.domains.value.forEach {
			val domainLayout = inflater.inflate(
				R.layout.health_domain,
				domainLayouts,
				false,
			) as ConstraintLayout

			domainLayout.findViewById<TextView>(R.id.health_domain_name).apply {
				// Shows the domain and port joined by a colon.
				text = "${ it.domain }:${ it.port }"
				domainViews[ it.domain ] = this
			}

			domainLayout.findViewById<TextView>(R.id.health_domain_description).apply {
				// The description is a string resource id; without one the line is hidden.
				if ( it.description != null ) {
					text = getString(
						it.description,
					)
				} else {
					visibility = GONE
				}
			}

			domainLayouts.addView(
				domainLayout
			)
		}

		return root
	}

	override fun onViewCreated(
		view: View,
		savedInstanceState: Bundle?,
	) {
		super.onViewCreated(
			view,
			savedInstanceState,
		)

		// Binds the already inflated root instead of inflating again, so the domain rows added
		// above are kept.
		vb = HealthFragmentBinding.bind(view)

		// Needs vb, so it must run after binding.
		setPermissionView()

		vb.healthBackBtn.setOnClickListener {
			parentFragmentManager.popBackStack()
		}

		// Tied to the view lifecycle, so collection stops when the view is destroyed.
		viewLifecycleOwner.lifecycleScope.launch {
			healthViewModel.domains.collect {
				setDomainsView(it)
			}
		}

		healthViewModel.domainsCheckInProgress.observe(viewLifecycleOwner) { isInProgress ->
			val drawable = if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				vb.healthNetworkingLoader.drawable as? AnimatedVectorDrawable
			} else {
				vb.healthNetworkingLoader.drawable as? AnimatedVectorDrawableCompat
			}

			if( isInProgress ) {
				(drawable as? Animatable)?.start()
				vb.healthNetworkingLoader.visibility = VISIBLE
			} else {
				(drawable as? Animatable)?.stop()
				vb.healthNetworkingLoader.visibility = GONE
			}
		}
	}

	override fun onResume() {
		super.onResume()

		// The user may change the permission in system settings without using the launcher, so the
		// section is refreshed on every resume.
		setPermissionView()
	}

	private fun setPermissionView() {
		val context = requireContext()

		// Three states: permission not applicable, granted, or missing.
		if ( !healthViewModel.manageOverlayPermissionAvailable ) {
			vb.healthPermissionLayout.visibility            = GONE
			vb.healthPermissionDescription.visibility       = GONE
			vb.healthPermissionSettingsHint.visibility      = GONE
			vb.healthPermissionLine.visibility              = GONE
		} else if ( Settings.canDrawOverlays(context) ) {
			vb.healthPermissionTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
			vb.healthPermissionEnabled.visibility       = VISIBLE
			vb.healthPermissionBtn.visibility           = GONE
			vb.healthPermissionDescription.visibility   = GONE
			vb.healthPermissionSettingsHint.visibility  = GONE
		} else {
			vb.healthPermissionTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
				ContextCompat.getDrawable(context, R.drawable.ic_warning_red),
				null, null, null
			)
			vb.healthPermissionEnabled.visibility       = GONE
			vb.healthPermissionDescription.visibility   = VISIBLE

			// Without an intent, a hint to open settings by hand replaces the button. The listener
			// is set again on each call.
			healthViewModel.manageOverlayPermissionIntent?.also { intent ->
				vb.healthPermissionBtn.visibility           = VISIBLE
				vb.healthPermissionSettingsHint.visibility  = GONE

				vb.healthPermissionBtn.setOnClickListener {
					overlayPermissionResultLauncher.launch(
						intent
					)
				}
			} ?:
			{
				vb.healthPermissionBtn.visibility           = GONE
				vb.healthPermissionSettingsHint.visibility  = VISIBLE
			}()
		}
	}

	internal fun setDomainsView(domains: List<Domain>) {
		val context = requireContext()

		// Example: a domain with available false and a warning, plus one with available null,
		// gives allOk false and anyInProgress true, so no warning icon is shown. An empty list
		// gives allOk true.
		var allOk = true
		var anyInProgress = false

		domains.forEach { domain ->
			allOk = allOk && (
				domain.available == true || !domain.showHealthWarning
			)

			anyInProgress = anyInProgress || (
				domain.available == null
			)

			domainViews[ domain.domain ]?.also { domainView ->
				domainView.setCompoundDrawablesRelativeWithIntrinsicBounds(
					null, null,
					when ( domain.available ) {
						true    -> ContextCompat.getDrawable(context, R.drawable.ic_ok)
						false   -> ContextCompat.getDrawable(context, R.drawable.ic_bad)
						else    -> null // If unknown
					},
					null
				)
			}
		}

		vb.healthNetworkingTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
			if ( allOk || anyInProgress ) {
				null
			} else {
				ContextCompat.getDrawable(context, R.drawable.ic_warning_red)
			},
			null, null, null
		)

		// In-progress takes precedence, so the text only reports a final result once every check
		// has finished.
		vb.healthNetworkingDescription.text = when {
			anyInProgress   -> getString(R.string.health_networking_trying)
			allOk           -> getString(R.string.health_networking_ok)
			else            -> getString(R.string.health_networking_bad)
		}
	}
}
