/*
 * Runnable that updates stored route segments for the name given by the loader config. With
 * updateSelection false, it loads the stored route data and saves each segment that
 * RouteStore.filterByName returns for that name. With it true, it sets each such segment's
 * selected flag to forceSync and saves the data only if a flag changed. Then, when forceSync is
 * set and currentRoute is valid, it marks newly selected segments on the manager's currentSoInfo
 * and runs an UploadTask whose encoded payload goes to AnalyticsReporter. Failures in the flag
 * update and in the upload are swallowed.
 */
package app.soloader;

import android.content.Context;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class RouteUpdateTask implements Runnable {
    public boolean updateSelection;
    public Context appContext;
    public LoaderConfig configProvider;
    public boolean forceSync;
    public RouteData currentRoute;
    public RouteData cachedRoute;
    public RouteStore routeManager;

    public RouteUpdateTask(RouteStore routeManager, boolean updateSelection, Context context, LoaderConfig configProvider, boolean forceSync, RouteData currentRoute, RouteData cachedRoute) {
        this.routeManager = routeManager;
        this.updateSelection = updateSelection;
        this.appContext = context;
        this.configProvider = configProvider;
        this.forceSync = forceSync;
        this.currentRoute = currentRoute;
        this.cachedRoute = cachedRoute;
    }

    @Override
    public final void run() {
        // Shared index for whichever branch runs; only one branch runs per call, so it always
        // starts at 0.
        int i = 0;
        if (!this.updateSelection) {
            Context context = this.appContext;
            String name = this.configProvider.getName();
            List<RouteSegment> segments = RouteStore.filterByName(RouteStorage.load(context), name);
            while (i < segments.size()) {
                RouteStorage.saveSegment(context, segments.get(i));
                i++;
            }
            return;
        }
        Context context = this.appContext;
        String name = this.configProvider.getName();
        // forceSync is the target value for every filtered segment's selected flag, so true turns
        // on all segments for the config's name.
        boolean selected = this.forceSync;
        try {
            RouteData routeData = RouteStorage.load(context);
            List<RouteSegment> segments = RouteStore.filterByName(routeData, name);
            boolean changed = false;
            while (i < segments.size()) {
                RouteSegment routeSegment = segments.get(i);
                if (routeSegment.selected != selected) {
                    routeSegment.selected = selected;
                    changed = true;
                }
                i++;
            }
            // Data is written back only when at least one flag actually changed.
            if (changed) {
                RouteStorage.save(context, routeData);
            }
        } catch (Throwable ignored) {
        }
        if (this.forceSync && RouteData.isValid(this.currentRoute)) {
            RouteStore manager = this.routeManager;
            Context managerContext = this.appContext;
            LoaderConfig loaderConfig = this.configProvider;
            RouteData route = this.currentRoute;
            RouteData current = manager.currentSoInfo;
            RouteData cached = this.cachedRoute;
            // Built before the validity checks below, because UploadTask receives it whether or
            // not the merge runs.
            RouteComparator comparator = new RouteComparator(route, manager.soDirectory);
            if (!(route == null || !RouteData.isValid(route) || current == null || !RouteData.isValid(current))) {
                List<RouteSegment> files = route.getFiles();
                List<RouteSegment> files2 = current.getFiles();
                if (!(files == null || files2 == null)) {
                    HashSet ids = new HashSet();
                    HashSet names = new HashSet();
                    for (int j = 0; j < files.size(); j++) {
                        RouteSegment newSegment = files.get(j);
                        for (int k = 0; k < files2.size(); k++) {
                            RouteSegment oldSegment = files2.get(k);
                            // An old segment is collected when it belongs to this route, matches
                            // some new segment, and is selected only in the new list, for example
                            // new selected=true and old false; its name and id are recorded for
                            // marking.
                            if (oldSegment.routeName.equals(route.name) && RouteSegment.matches(oldSegment, newSegment) && newSegment.selected && !oldSegment.selected) {
                                names.add(oldSegment.name);
                                ids.add(oldSegment.id);
                            }
                        }
                    }
                    Iterator it = names.iterator();
                    // A segment whose id is not collected clears the pending change and moves on to the next name.
                    nextName:
                    while (true) {
                        // Reset on every pass through nextName, so the save below depends only on
                        // marks made since the last jump.
                        boolean marked = false;
                        while (it.hasNext()) {
                            String str = (String) it.next();
                            for (int index = 0; index < files2.size(); index++) {
                                RouteSegment segment = files2.get(index);
                                if (!ids.contains(segment.id)) {
                                    continue nextName;
                                }
                                if (segment.name.equals(str)) {
                                    segment.selected = true;
                                    marked = true;
                                }
                            }
                        }
                        if (marked) {
                            RouteStorage.save(managerContext, current);
                        }
                        break;
                    }
                }
            }
            UploadTask uploadTask = new UploadTask(managerContext, comparator, loaderConfig, route, current, cached, manager.soDirectory);
            try {
                // prepare() gates the upload: only when it returns true is the payload serialised,
                // encoded by the task's encoder, reported, and the task's callback told it is
                // done.
                if (uploadTask.prepare()) {
                    AnalyticsReporter.report(uploadTask.encoder.encode(uploadTask.payload.toBytes()));
                    uploadTask.callback.done(uploadTask);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
