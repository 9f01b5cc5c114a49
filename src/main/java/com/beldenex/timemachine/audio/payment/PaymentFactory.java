/*
 * Chooses one of two product variants once, when the class loads, from the school-version flag in
 * Config, and forwards every static call to that variant. Each Version constant holds its own
 * drawer menu resources and overrides the purchase check, logo choice, video option list and the
 * payment fragment it attaches. The school variant always counts as purchased and uses
 * NoPaymentFragment; the market variant asks PlayPurchaseManager and uses PaymentFragment.
 */
package com.beldenex.timemachine.audio.payment;

import android.content.Context;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;
import com.beldenex.timemachine.app.Config;
import com.beldenex.timemachine.audio.Option;

import java.util.ArrayList;

public class PaymentFactory {

    /**
     * Set once during class initialization and never reassigned, so a Config change after loading
     * is not picked up.
     */
    private static Version VERSION = Config.isSchoolVersion() ? Version.SCHOOL : Version.MARKET;

    public static IPaymentFragment add(AnLibActivity activity) {
        return VERSION.addPaymentFragment(activity);
    }

    public static boolean isPurchased(Context context) {
        return VERSION.isPurchased(context);
    }

    public static int getVideoMenuResId() {
        return VERSION.getVideoMenuResId();
    }

    public static int getAudioMenuResId() {
        return VERSION.getAudioMenuResId();
    }

    public static int getLogoResId(Context context) {
        return VERSION.getLogoResId(context);
    }

    public static ArrayList<Option> getVideoOptions(Context activity) {
        return VERSION.getVideoOptions(activity);
    }

    /**
     * Each constant overrides the four abstract methods, and the two menu resource ids come from
     * the constructor.
     */
    enum Version {

        SCHOOL(R.menu.video_drawer_school_version, R.menu.audio_drawer_school_version) {
            @Override
            IPaymentFragment addPaymentFragment(AnLibActivity activity) {
                return NoPaymentFragment.add(activity);
            }

            @Override
            boolean isPurchased(Context context) {
                return true;
            }

            @Override
            int getLogoResId(Context context) {
                return R.drawable.overlay_logo_school;
            }

            @Override
            public ArrayList<Option> getVideoOptions(Context activity) {
                // School builds offer video upload but no buy-pro option.
                return Option.of(Option.CREATE_AUDIO, Option.SELECT_AUDIO, Option.UPLOAD_VIDEO);
            }
        }, MARKET(R.menu.video_drawer_market_version, R.menu.audio_drawer_market_version) {
            @Override
            IPaymentFragment addPaymentFragment(AnLibActivity activity) {
                return PaymentFragment.add(activity);
            }

            @Override
            boolean isPurchased(Context context) {
                return PlayPurchaseManager.isPurchased(context);
            }

            @Override
            int getLogoResId(Context context) {
                // Calls its own isPurchased, so the logo switches to the empty overlay as soon as
                // the purchase manager reports a purchase.
                return isPurchased(context) ? R.drawable.overlay_logo_empty : R.drawable.overlay_logo_free;
            }

            @Override
            public ArrayList<Option> getVideoOptions(Context activity) {
                // Users who have not purchased get a third entry, BY_PRO, after the two audio
                // options.
                return PlayPurchaseManager.isPurchased(activity)
                        ? Option.of(Option.CREATE_AUDIO, Option.SELECT_AUDIO)
                        : Option.of(Option.CREATE_AUDIO, Option.SELECT_AUDIO, Option.BY_PRO);
            }
        };

        private int mVideoMenuResId;
        private int mAudioMenuResId;

        /**
         * Stores the video and audio drawer menu ids, which the getters return unchanged.
         */
        Version(int videoMenuResId, int audioMenuResId) {
            mVideoMenuResId = videoMenuResId;
            mAudioMenuResId = audioMenuResId;
        }

        public int getVideoMenuResId() {
            return mVideoMenuResId;
        }

        public int getAudioMenuResId() {
            return mAudioMenuResId;
        }

        abstract IPaymentFragment addPaymentFragment(AnLibActivity activity);

        abstract boolean isPurchased(Context context);

        abstract int getLogoResId(Context context);

        public abstract ArrayList<Option> getVideoOptions(Context activity);
    }
}
