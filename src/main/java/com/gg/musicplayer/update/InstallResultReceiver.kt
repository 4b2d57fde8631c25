/*
 * Turns the status broadcast of a PackageInstaller install request into calls on Updater. Success
 * is ignored; a pending user action either opens the system confirmation directly, when
 * Updater.foreground is true, or passes the version details to Updater.onNeedsConfirmation. An
 * abort goes to awaitingUser, and every other status becomes a failure message.
 */
package com.gg.musicplayer.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.core.content.IntentCompat

/**
 * Receives the Android [PackageInstaller] status of an install request
 * and forwards it to the [Updater].
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without EXTRA_STATUS defaults to STATUS_FAILURE, so it ends up in the
        // failure branch below.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        // Missing extras become an empty name and code 0; both are only passed on for the
        // confirmation request.
        val version = intent.getStringExtra(UpdateInstaller.EXTRA_VERSION_NAME).orEmpty()
        val versionCode = intent.getLongExtra(UpdateInstaller.EXTRA_VERSION_CODE, 0)

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                // Nothing to do here.
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(
                    intent,
                    Intent.EXTRA_INTENT,
                    Intent::class.java,
                )
                // Starting the dialog needs both the installer's intent and a foreground app;
                // otherwise Updater handles the confirmation.
                if (confirm != null && Updater.foreground) {
                    // Show the system confirmation dialog
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

                    Updater.awaitingUser()
                } else {
                    // Let the Updater ask the user for confirmation
                    Updater.onNeedsConfirmation(
                        context,
                        versionCode,
                        version,
                    )
                }
            }

            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                // The installation was aborted.
                Updater.awaitingUser()
            }

            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // Uses the installer's message when present, otherwise falls back to the numeric
                // status code.
                val detail = if (message != null) {
                    "Неуспешно инсталиране: $message"
                } else {
                    "Неуспешно инсталиране (код $status)"
                }
                Updater.onInstallFailed(detail)
            }
        }
    }
}
