/*
 * Copies each view of the player fragment's layout into the matching field of the fragment,
 * looking each view up by its resource id, and clears those fields again when asked.
 * ContentPlayerFragment calls ButterKnife.bind in initViewVariable, which runs bind here. It calls
 * ButterKnife.unbind in onDestroyView, which runs unbind. The fields must therefore be read only
 * between those two calls.
 */
package com.lorritro.primetime.tv;

import android.view.View;

import butterknife.ButterKnife;

/**
 * The type bound ties the binder to ContentPlayerFragment and its subclasses. It writes the
 * fragment's package-private fields directly, so it must stay in the same package as the fragment.
 */
public class ContentPlayerFragment$$ViewBinder<T extends ContentPlayerFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. Each findRequiredView fails with an error that names
    // the field if the layout lacks that id, so a missing view stops binding at that point.
    View view;
    view = finder.findRequiredView(source, R.id.containerTop, "field 'containerTop'");
    // containerTop is declared as a plain View, so it is stored without castView. Every other
    // field goes through castView, which checks the found view against the field's declared type.
    target.containerTop = view;
    view = finder.findRequiredView(source, R.id.containerRoot, "field 'containerRoot'");
    // The description string passed with each id only appears in the error thrown when the lookup
    // or cast fails. Renaming a field means updating both strings so the messages stay accurate.
    target.containerRoot = finder.castView(view, R.id.containerRoot, "field 'containerRoot'");
    view = finder.findRequiredView(source, R.id.playerView, "field 'playerView'");
    target.playerView = finder.castView(view, R.id.playerView, "field 'playerView'");
    view = finder.findRequiredView(source, R.id.seekbarPlayerProgress, "field 'seekbarPlayerProgress'");
    target.seekbarPlayerProgress = finder.castView(view, R.id.seekbarPlayerProgress, "field 'seekbarPlayerProgress'");
    view = finder.findRequiredView(source, R.id.btnPlay, "field 'btnPlay'");
    target.btnPlay = finder.castView(view, R.id.btnPlay, "field 'btnPlay'");
    view = finder.findRequiredView(source, R.id.btnSubtitle, "field 'btnSubtitle'");
    target.btnSubtitle = finder.castView(view, R.id.btnSubtitle, "field 'btnSubtitle'");
    view = finder.findRequiredView(source, R.id.btnAudio, "field 'btnAudio'");
    target.btnAudio = finder.castView(view, R.id.btnAudio, "field 'btnAudio'");
    view = finder.findRequiredView(source, R.id.seekbarPlayerAudio, "field 'seekbarPlayerAudio'");
    target.seekbarPlayerAudio = finder.castView(view, R.id.seekbarPlayerAudio, "field 'seekbarPlayerAudio'");
    view = finder.findRequiredView(source, R.id.containerPlayerControl, "field 'containerPlayerControl'");
    target.containerPlayerControl = finder.castView(view, R.id.containerPlayerControl, "field 'containerPlayerControl'");
    view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
    target.textTitle = finder.castView(view, R.id.textTitle, "field 'textTitle'");
    view = finder.findRequiredView(source, R.id.containerSetting, "field 'containerSetting'");
    target.containerSetting = finder.castView(view, R.id.containerSetting, "field 'containerSetting'");
    view = finder.findRequiredView(source, R.id.languageTitleIcon, "field 'languageTitleIcon'");
    target.languageTitleIcon = finder.castView(view, R.id.languageTitleIcon, "field 'languageTitleIcon'");
    view = finder.findRequiredView(source, R.id.languageTitle, "field 'languageTitle'");
    target.languageTitle = finder.castView(view, R.id.languageTitle, "field 'languageTitle'");
    view = finder.findRequiredView(source, R.id.languageList, "field 'languageList'");
    target.languageList = finder.castView(view, R.id.languageList, "field 'languageList'");
    view = finder.findRequiredView(source, R.id.languageButton, "field 'languageButton'");
    target.languageButton = finder.castView(view, R.id.languageButton, "field 'languageButton'");
    view = finder.findRequiredView(source, R.id.containerLanguageSetting, "field 'containerLanguageSetting'");
    target.containerLanguageSetting = finder.castView(view, R.id.containerLanguageSetting, "field 'containerLanguageSetting'");
    view = finder.findRequiredView(source, R.id.textTimePlay, "field 'textTimePlay'");
    target.textTimePlay = finder.castView(view, R.id.textTimePlay, "field 'textTimePlay'");
    view = finder.findRequiredView(source, R.id.textTimeTotal, "field 'textTimeTotal'");
    target.textTimeTotal = finder.castView(view, R.id.textTimeTotal, "field 'textTimeTotal'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  @Override
  public void unbind(T target) {
    // Sets all nineteen bound fields back to null so the fragment stops holding views after its
    // view is destroyed. Any code still reading these fields afterwards sees null, which is why
    // the fragment drops its pending handler messages right after unbinding.
    target.containerTop = null;
    target.containerRoot = null;
    target.playerView = null;
    target.seekbarPlayerProgress = null;
    target.btnPlay = null;
    target.btnSubtitle = null;
    target.btnAudio = null;
    target.seekbarPlayerAudio = null;
    target.containerPlayerControl = null;
    target.textTitle = null;
    target.containerSetting = null;
    target.languageTitleIcon = null;
    target.languageTitle = null;
    target.languageList = null;
    target.languageButton = null;
    target.containerLanguageSetting = null;
    target.textTimePlay = null;
    target.textTimeTotal = null;
    target.progressBar = null;
  }
}
