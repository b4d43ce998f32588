/*
 * Function object that forwards a nullable minute count to the view model's sleep-timer setter.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal class SetSleepTimerMinutesRef(private val viewModel: UpMusicViewModel) : (Int?) -> Unit {
    override fun invoke(minutes: Int?) = viewModel.setSleepTimerMinutes(minutes)
}
