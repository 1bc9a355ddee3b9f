/*
 * Builds and shows a bottom-sheet dialog listing the player's audio and subtitle tracks, and
 * applies the one the user taps. show first collects Choice entries from the player's current
 * tracks, filtered by the session's delivery rules. Index 0 is reserved for "subtitles off", and
 * labels holds the matching row text at the same indexes. A tap dismisses the dialog and, unless
 * the track has no language, saves the new preference on the executor, then posts back to the main
 * thread to apply the override. Each step re-checks a closed flag, the caller's source and
 * eligibility checks, and sameLayout against the tracks seen at open, so a tap never acts on a
 * changed track layout.
 */
package com.drabedex.viewer.playbackworkspace;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.drabedex.viewer.R;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.mediafaultcontainment.MediaFaultContainment;
import com.drabedex.viewer.playback.ViewerOriginalAudioBinding;
import com.drabedex.viewer.playback.ViewerSelectedTrackBinding;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.recommendationworkspace.PlaybackTrackLabels;
import com.drabedex.viewer.ui.EpisodePlaybackSheet;
import com.drabedex.viewer.ui.ViewerUi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class PlaybackWorkspaceTrackPicker{
    private PlaybackWorkspaceTrackPicker(){}
    /**
     * Returns a closer that stops pending work and dismisses the dialog, or an empty closer when
     * no dialog is shown.
     */
    public static AutoCloseable show(Activity activity,ExoPlayer player,ViewerPlayback.Session session,String drama,String uiLocale,int trackType,ViewerTrackPreferences.Snapshot preferences,ExecutorService executor,BooleanSupplier sourceCurrent,BooleanSupplier eligible,Consumer<ViewerTrackPreferences.Snapshot> acceptedPreferences){
        Resources resources=MediaFaultContainment.words(activity,uiLocale);
        List<String> labels=new ArrayList<>();
        List<Choice> choices=new ArrayList<>();
        labels.add(resources.getString(R.string.native_playback_subtitles_off));
        choices.add(null);
        Tracks current=player.getCurrentTracks();
        int original=ViewerOriginalAudioBinding.resolve(session.delivery.originalAudio,
            ViewerOriginalAudioBinding.candidates(current),"HLS_AES_128".equals(session.drmType));
        // When the original-audio resolver returns -2, or the delivery's selected-track rules
        // reject the current tracks, nothing is shown and a no-op closer is returned.
        if(original==-2||!ViewerSelectedTrackBinding.valid(session.delivery.selectedTracks,current,
                "HLS_AES_128".equals(session.drmType)))return ()->{};
        // Counts every audio track across all audio groups, including tracks skipped below, and is
        // compared with the resolved original index before the filter runs.
        int audioOrdinal=0;
        for(Tracks.Group group:current.getGroups()){
            if(group.getType()!=C.TRACK_TYPE_AUDIO&&group.getType()!=C.TRACK_TYPE_TEXT)continue;
            for(int index=0;index<group.length;index++){
                // Read before the increment, so the first audio track has ordinal 0.
                boolean audioOriginal=group.getType()==C.TRACK_TYPE_AUDIO&&audioOrdinal==original;
                if(group.getType()==C.TRACK_TYPE_AUDIO)audioOrdinal++;
                if(!group.isTrackSupported(index)||!ViewerSelectedTrackBinding.allowed(session.delivery.selectedTracks,
                        group.getType(),group.getTrackFormat(index),audioOriginal,
                        "HLS_AES_128".equals(session.drmType)))continue;
                Choice candidate=new Choice(group,index);
                choices.add(candidate);
                int ordinal=0;
                // Counts the choices of the same type, including the new one, so the third listed
                // subtitle gets number 3.
                for(Choice existing:choices)if(existing!=null&&existing.type==candidate.type)ordinal++;
                String name=PlaybackTrackLabels.label(candidate.language,audioOriginal,ordinal,
                    resources.getConfiguration().getLocales().get(0),
                    resources.getString(R.string.playback_track_original),
                    resources.getString(candidate.type==C.TRACK_TYPE_AUDIO
                        ?R.string.playback_track_audio_number:R.string.playback_track_subtitle_number));
                // A track with no language gets an episode-only suffix, and choose applies it
                // without saving a preference.
                String suffix=candidate.language==null
                    ?" \u00b7 "+resources.getString(R.string.native_playback_track_episode_only):"";
                labels.add(name+suffix);
            }
        }
        // A snapshot of the track layout at open, which sameLayout compares against before any
        // choice is acted on.
        Tracks opened=current;
        Handler mainThread=new Handler(Looper.getMainLooper());
        // Single-element arrays let the lambdas below read and change state that the returned
        // closer also sets.
        boolean[] closed=new boolean[1];
        Dialog[] dialogRef=new Dialog[1];
        Dialog dialog=new Dialog(activity);
        dialogRef[0]=dialog;
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout panel=new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(activity,24),dp(activity,24),dp(activity,24),dp(activity,24));
        TextView title=new TextView(activity);
        title.setText(resources.getString(trackType==C.TRACK_TYPE_AUDIO?R.string.native_playback_audio_section:
            trackType==C.TRACK_TYPE_TEXT?R.string.native_playback_subtitle_section:R.string.native_playback_tracks));
        title.setTextColor(ViewerUi.INK);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        if(Build.VERSION.SDK_INT>=28)title.setAccessibilityHeading(true);
        panel.addView(title);
        ScrollView scroll=new ScrollView(activity);
        LinearLayout list=new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // The scroll view wraps the whole panel, so the title, list and close button scroll
        // together.
        scroll.addView(panel);
        LinearLayout.LayoutParams listParams=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        listParams.topMargin=dp(activity,8);
        panel.addView(list,listParams);
        IntConsumer choose=position->{
            // Ignored after the closer has run, or once the caller reports that the source changed
            // or the player is no longer eligible.
            if(closed[0]||!sourceCurrent.getAsBoolean()||!eligible.getAsBoolean())return;
            Choice choice=choices.get(position);
            // The layout must still match the one the labels were built from, and the chosen track
            // must still be supported, because position indexes the choices captured at open.
            if(!sameLayout(opened,player.getCurrentTracks())||!supported(player,choice))return;
            // Tracks with no language are switched immediately and never persisted, because there
            // is no language to store.
            if(choice!=null&&choice.language==null){
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(choice.type,false)
                    .setOverrideForType(new TrackSelectionOverride(choice.group,choice.index)).build());
                return;
            }
            // Off stores "off" as the subtitle preference, a text track stores its language, and
            // an audio track stores its language together with drama.
            ViewerTrackPreferences.Snapshot next=choice==null?preferences.subtitles("off")
                :choice.type==C.TRACK_TYPE_TEXT?preferences.subtitles(choice.language)
                    :preferences.audio(drama,choice.language);
            executor.execute(()->{
                // Skips the disk write if the source changed while the task was queued.
                if(!sourceCurrent.getAsBoolean())return;
                boolean saved=ViewerTrackPreferences.save(PlaybackWorkspacePreferences.tracks(activity),next);
                mainThread.post(()->{
                    // Everything is checked again on the main thread, because the tracks or the
                    // dialog state may change during the background save.
                    if(closed[0]||!sourceCurrent.getAsBoolean()||!eligible.getAsBoolean()
                            ||!sameLayout(opened,player.getCurrentTracks())||!supported(player,choice))return;
                    // A failed save only shows a toast, and the player's selection stays as it
                    // was.
                    if(!saved){
                        Toast.makeText(activity,resources.getString(R.string.native_playback_preference_failed),Toast.LENGTH_LONG).show();
                        return;
                    }
                    TrackSelectionParameters.Builder builder=player.getTrackSelectionParameters().buildUpon();
                    if(choice==null){
                        // Off removes any text override and disables the text type, instead of
                        // picking a blank track.
                        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,true);
                    }else{
                        builder.setTrackTypeDisabled(choice.type,false)
                            .setOverrideForType(new TrackSelectionOverride(choice.group,choice.index));
                    }
                    // The caller receives the new preferences before the player parameters change.
                    acceptedPreferences.accept(next);
                    player.setTrackSelectionParameters(builder.build());
                });
            });
        };
        boolean textSelected=false;
        // Decides whether the Off row starts checked.
        for(Choice choice:choices)if(choice!=null&&choice.type==C.TRACK_TYPE_TEXT&&choice.selected)textSelected=true;
        int[] sections=new int[]{C.TRACK_TYPE_TEXT,C.TRACK_TYPE_AUDIO};
        for(int section:sections){
            // trackType -1 shows both sections with headings, subtitles first; any other value
            // shows only its own section, without a heading.
            if(trackType!=-1&&trackType!=section)continue;
            if(trackType==-1)addSection(activity,list,resources.getString(section==C.TRACK_TYPE_TEXT
                ?R.string.native_playback_subtitle_section:R.string.native_playback_audio_section));
            // Records whether the section got a track row; an audio section with none shows an
            // unavailable note styled as a heading.
            boolean any=false;
            // Starts at 1 to skip the null Off entry at index 0.
            for(int index=1;index<choices.size();index++){
                Choice choice=choices.get(index);
                if(choice.type!=section)continue;
                any=true;
                int position=index;
                addChoice(activity,list,labels.get(index),choice.selected,()->{dialogRef[0].dismiss();choose.accept(position);});
            }
            // Off is appended after the subtitle tracks, so the text section always has at least
            // one row.
            if(section==C.TRACK_TYPE_TEXT){
                boolean off=!textSelected;
                addChoice(activity,list,labels.get(0),off,()->{dialogRef[0].dismiss();choose.accept(0);});
            }else if(!any)addSection(activity,list,resources.getString(R.string.native_playback_unavailable));
        }
        Button close=new Button(activity);
        close.setText(resources.getString(R.string.native_playback_close));
        close.setAllCaps(false);
        close.setBackground(background(ViewerUi.ACTION,dp(activity,14)));
        close.setBackgroundTintList(null);
        close.setStateListAnimator(null);
        ViewerUi.stylePrimary(close);
        LinearLayout.LayoutParams closeParams=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.topMargin=dp(activity,16);
        panel.addView(close,closeParams);
        // Close only dismisses the dialog and does not set closed, so a save already in flight can
        // still apply.
        close.setOnClickListener(view->dialogRef[0].dismiss());
        ViewerUi.applyTypography(panel);
        dialog.setContentView(scroll);
        EpisodePlaybackSheet.show(dialog,scroll);
        // Sets closed before dismissing, so queued callbacks from earlier taps stop at their first
        // check.
        return()->{
            closed[0]=true;
            dialogRef[0].dismiss();
        };
    }
    /**
     * Converts dp to pixels and rounds; at density 2.75, 24 dp becomes 66 px.
     */
    private static int dp(Activity activity,int value){
        return Math.round(value*activity.getResources().getDisplayMetrics().density);
    }
    private static GradientDrawable background(int color,int radius){
        GradientDrawable drawable=new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
    private static void addSection(Activity activity,LinearLayout owner,String text){
        TextView section=new TextView(activity);
        section.setText(text);
        section.setTextColor(0xFF281D31);
        section.setTextSize(15);
        section.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin=dp(activity,18);
        params.bottomMargin=dp(activity,8);
        owner.addView(section,params);
    }
    private static void addChoice(Activity activity,LinearLayout owner,String text,boolean selected,Runnable action){
        RadioButton row=new RadioButton(activity);
        row.setText(text);
        row.setChecked(selected);
        row.setTextSize(14);
        row.setTextColor(0xFF281D31);
        row.setMinHeight(dp(activity,48));
        row.setPadding(dp(activity,14),dp(activity,8),dp(activity,14),dp(activity,8));
        row.setButtonDrawable(null);
        // The selected row gets a tinted check mark at the end and a highlighted background, and
        // every row has its default radio circle removed.
        if(selected){
            Drawable check=activity.getDrawable(R.drawable.ic_browse_market_check).mutate();
            check.setTint(0xFFB92157);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,check,null);
            row.setCompoundDrawablePadding(dp(activity,8));
        }
        row.setBackground(background(selected?0xFFF6E4EC:0xFFFFFFFF,dp(activity,10)));
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin=dp(activity,6);
        owner.addView(row,params);
        row.setOnClickListener(view->action.run());
    }
    /**
     * Captures a track at build time: its media group, its position, its type, whether it was
     * selected, and its language, which is null for an episode-only track.
     */
    private static final class Choice{
        final TrackGroup group;
        final int index;
        final int type;
        final boolean selected;
        final String language;
        Choice(Tracks.Group group,int index){
            this.group=group.getMediaTrackGroup();
            this.index=index;
            this.type=group.getType();
            this.selected=group.isTrackSelected(index);
            Format format=group.getTrackFormat(index);
            this.language=ViewerTrackPreferences.language(format.language);
        }
    }
    /**
     * Off is always applicable. Otherwise the choice's group is found by equality in the current
     * tracks, and its index must be in range and supported; a missing group gives false.
     */
    private static boolean supported(ExoPlayer player,Choice choice){
        if(choice==null)return true;
        for(Tracks.Group group:player.getCurrentTracks().getGroups()){
            if(group.getMediaTrackGroup().equals(choice.group)){
                return choice.index<group.length&&group.isTrackSupported(choice.index);
            }
        }
        return false;
    }
    /**
     * Compares the group count, then in order each group's media track group, its length and
     * per-track support. Selection state is ignored, so a changed selection alone still counts as
     * the same layout.
     */
    public static boolean sameLayout(Tracks left,Tracks right){
        if(left.getGroups().size()!=right.getGroups().size())return false;
        for(int groupIndex=0;groupIndex<left.getGroups().size();groupIndex++){
            Tracks.Group first=left.getGroups().get(groupIndex);
            Tracks.Group second=right.getGroups().get(groupIndex);
            if(!first.getMediaTrackGroup().equals(second.getMediaTrackGroup())
                    ||first.length!=second.length)return false;
            for(int track=0;track<first.length;track++)
                if(first.isTrackSupported(track)!=second.isTrackSupported(track))return false;
        }
        return true;
    }
}
