/*
 * Collects offers from several ad-network providers into the one offer store behind the offerwall.
 * update queries every registered provider in parallel into a shared TreeMap and serializes the
 * merged offers to XML. Unless the local offerwall is enabled, it then sends that XML to the
 * server. The store is fed, only when a filtered list was requested, from the parsed server reply
 * or, when the remote path did not handle it, from the local merge. Profile changes trigger
 * refresh on a new thread, and nothing runs until setEnabled(true) has been called.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.lib.xml.StringExtra;
import com.belmevia.sdk.lib.data.EntityStoreBase;
import com.belmevia.sdk.lib.messaging.offerwall.aarki.AarkiOfferProvider;
import com.belmevia.sdk.lib.messaging.offerwall.radiumone.RadiumOneOfferProvider;
import com.belmevia.sdk.lib.messaging.offerwall.sponsorpay.SponsorPayOfferProvider;
import com.belmevia.sdk.lib.offerwall.feed.supersonic.SupersonicOfferProvider;
import com.belmevia.sdk.lib.offers.trialpay.TrialpayOfferProvider;
import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.data.IDataChangedListener;
import com.belmevia.sdk.thirdparty.flurry.FlurryEvent;
import com.belmevia.sdk.thirdparty.flurry.FlurryManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class MetaOfferProvider extends EntityStoreBase<Offer> implements
        IDataChangedListener {
    /**
     * Keys for the provider map; the constructor registers five of these seven networks.
     */
    public static enum Network {
        Flurry, RadiumOne, SponsorPay, MdotM, Supersonic, Aarki, Trialpay
    }

    @Override
    public final void onDataChanged(Object data) {
        // Only a non-null profile triggers a refresh. The refresh runs on its own thread because
        // update blocks while providers are queried.
        final SCProfile profile = (SCProfile) data;
        Ln.d("fc_offerwall", "MetaOfferProvider.onDataChanged(Profile)");
        if (profile != null) {
            new Thread() {
                @Override
                public void run() {
                    refresh();
                }
            }.start();
        }
    }

    private static MetaOfferProvider instance = new MetaOfferProvider();

    public static MetaOfferProvider getInstance() {
        return instance;
    }

    /**
     * Recreated on each update and shut down once all its tasks have been submitted; it is static,
     * so all instances share the field.
     */
    private static ExecutorService updatePool = null;

    private final Map<Network, OfferProvider> providers;
    private boolean updated = false;
    /**
     * Held for the whole update so that two updates never build and merge at the same time.
     */
    private final Object updateLock = new Object();
    /**
     * Guards the merged map, which ProviderUpdateTask threads write concurrently and which update
     * copies once the pool has finished.
     */
    private final Object mergeLock = new Object();
    /**
     * Guards the check-and-set of updating, so a second caller sees true and returns false instead
     * of waiting on updateLock.
     */
    private final Object flagLock = new Object();
    private volatile boolean updating = false;
    /**
     * Off by default; while false, update does nothing and returns false.
     */
    private boolean enabled = false;

    /**
     * Queries one provider on a pool thread and merges its offers into the map shared by all the
     * tasks of one update.
     */
    private final class ProviderUpdateTask implements Runnable {

        private final OfferProvider provider;
        private final TreeMap<String, Offer> merged;

        public ProviderUpdateTask(TreeMap<String, Offer> merged,
                OfferProvider provider) {
            this.merged = merged;
            this.provider = provider;
        }

        @Override
        public final void run() {
            try {
                Ln.d("fc_offerwall", "MetaOfferProvider.UpdateProvdider(): %s...", provider);
                // A null list leaves the merged map untouched for this provider.
                List<Offer> offerList = provider.getOffers();
                if (offerList == null) {
                    Ln.d("fc_offerwall", "MetaOfferProvider.UpdateProvdider(): %s... - offer list is null!", provider);
                    return;
                }
                // Here we handle local offerwall requests
                boolean localOfferWallEnabled = LocalOfferwallConfig.getInstance().isLocalOfferwallEnabled();
                Ln.d("fc_offerwall", "MetaOfferProvider.UpdateProvdider() - Provider refreshed: %d - %s", offerList.size(), provider);
                synchronized (mergeLock) {
                    // Local mode keys by display name and keeps the heavier offer; e.g. weights 3
                    // and then 7 under one name leave the weight-7 offer. On equal weights the
                    // offer merged first stays, and across providers that order depends on thread
                    // timing.
                    if (localOfferWallEnabled) {
                        Ln.d("fc_offerwall", "MetaOfferProvider.handleLocalOfferWall() ");
                        for (Offer offer : offerList) {
                            String key = offer.getDisplayName();
                            Offer existingOffer = merged.get(key);
                            if (existingOffer != null) {
                                if (existingOffer.getWeight() < offer.getWeight()) {
                                    merged.put(key, offer);
                                }
                            } else {
                                merged.put(key, offer);
                            }
                        }
                    } else {
                        Ln.d("fc_offerwall", "MetaOfferProvider.handleRemoteOffers()");
                        for (Offer offer : offerList) {
                            // Remote mode keys offers by cache key ("<full title>:<id>"). A later
                            // offer with the same key replaces the earlier one.
                            String key = offer.getCacheKey();
                            merged.put(key, offer);
                        }
                    }
                } // synchronized(mergeLock)

            } catch (Exception e) {
                // Only logged, so a failing provider ends its own task while the other tasks and
                // the update go on.
                e.printStackTrace();
            }
        }
    }// Class: ProviderUpdateTask

    public MetaOfferProvider() {
        // A TreeMap iterates in enum declaration order, so tasks are submitted for RadiumOne,
        // SponsorPay, Supersonic, Aarki and Trialpay, in that order.
        providers = new TreeMap<Network, OfferProvider>();
        providers.put(Network.RadiumOne, new RadiumOneOfferProvider());
        providers
                .put(Network.SponsorPay,
                        new SponsorPayOfferProvider());
        providers.put(Network.Supersonic, new SupersonicOfferProvider());
        providers.put(Network.Aarki, new AarkiOfferProvider());
        providers.put(Network.Trialpay, new TrialpayOfferProvider());
    }

    /**
     * Requests the filtered list; the return value is the same as update's.
     */
    public final boolean refresh() {
        return update(true);
    }

    /**
     * Returns true only when the try block runs to its end, even if the server path fell back to
     * the local merge. It returns false when disabled, when an update is already running, or when
     * an exception occurs.
     */
    public final boolean update(boolean requestFilteredList) {
        synchronized (flagLock) {
            // A concurrent call returns false at once instead of queuing.
            if (updating || !enabled) {
                return false;
            }
            updating = true;
        }
        try {
            synchronized (updateLock) {
                updating = true;

                // Seven threads cover the five registered providers, so every provider's task can
                // start right away.
                updatePool = Executors.newFixedThreadPool(7);

                TreeMap<String, Offer> merged = new TreeMap<String, Offer>();

                for (OfferProvider provider : providers.values()) {
                    updatePool.execute(new ProviderUpdateTask(merged, provider));
                }

                // shutdown lets the queued tasks finish. After 40 seconds the update goes on with
                // whatever has been merged, and a task still running then writes after the copy,
                // so its offers are not in this result.
                updatePool.shutdown();
                updatePool.awaitTermination(40, TimeUnit.SECONDS);

                TreeMap<String, Offer> snapshot;
                synchronized (mergeLock) {
                    // Copied under mergeLock because tasks that outlived the wait may still be
                    // writing to merged.
                    snapshot = new TreeMap<String, Offer>(merged);
                }

                String feedXml = OfferListSerializer.toXml(snapshot.values());
                boolean handled = handleRemoteOfferXml(feedXml, requestFilteredList);
                // The local merge is fed only when the remote path did not handle the list, e.g.
                // when the local offerwall is enabled, the XML is empty, the reply is empty, or
                // parsing fails.
                if (!handled && requestFilteredList) {
                    feed(snapshot);
                }

                Ln.d("fc_offerwall", "update()...-done");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyExternalChange();
        } finally {
            // Clears the flag on every exit from the try, exceptions included, so later calls can
            // update again. If the store is empty afterwards, an OfferWallEmpty analytics event is
            // logged.
            updating = false;
            updated = true;
            if (getItems() == null || getItems().size() == 0) {
                FlurryManager.logEvent(FlurryEvent.OfferWallEmpty);
            }
        }

        return false;
    }

    private boolean handleRemoteOfferXml(String feedXml,
            boolean requestFilteredList) {

        LocalOfferwallConfig config = LocalOfferwallConfig.getInstance();
        boolean localOfferWallEnabled = config.isLocalOfferwallEnabled();

        Ln.d("fc_tmp", "MetaOfferProvider.handleRemoteOfferXml() - requestFilteredList: %b", requestFilteredList);
        try {
            // The server is asked only in remote mode and only with a non-empty XML body.
            if (!localOfferWallEnabled && !StringExtra.isNullOrEmpty(feedXml)) {
                String remoteXml = ConnectionState.getInstance().requestOfferwall(feedXml,
                        requestFilteredList);
                if (StringExtra.isNullOrEmpty(remoteXml)) {
                    Ln.d("fc_offerwall",
                            "* * * Warning: handleRemoteOfferXml() - remote offerwal is null/empty -> fallback to local offerwall handling");
                    return false;
                }

                Collection<Offer> offerList = OfferListSerializer
                        .fromXml(remoteXml);
                if (offerList != null) {
                    Ln.d("fc_offerwall",
                            "handleRemoteOfferXml() - unmarshalled list size: %d",
                            offerList.size());
                    // Keys count up from 100000, e.g. "100000" then "100001". As equal-length
                    // strings in the TreeMap, they keep the order in which the server listed the
                    // offers.
                    int index = 100000;
                    Map<String, Offer> offerMap = new TreeMap<String, Offer>();
                    for (Offer offer : offerList) {
                        offerMap.put(String.valueOf(index), offer);
                        index++;
                    }
                    if (requestFilteredList) {
                        feed(offerMap);
                    }
                    // A parsed reply counts as handled even when requestFilteredList is false and
                    // nothing is fed, so update then feeds nothing at all.
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // false also covers a null parse result and any exception, and it sends update to its
        // local fallback.
        return false;
    }

    /**
     * Not guarded by flagLock; an update that has already passed its check runs to the end.
     */
    public final void setEnabled(boolean b) {
        enabled = b;
    }

    @Override
    public final synchronized void feed(Map<String, Offer> map) {
        super.feed(map);
        LocalOfferwallConfig.getInstance().setEnabled(false);
    }
}
