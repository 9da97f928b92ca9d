/*
 * Describes one SQL job for osWebTransport. SelectQuery returns OsLocalService.ExecProc followed
 * by "OsmConfirm" and the message id.
 */
package ru.dorridex.osdelivery;

class OsmConfirmWork extends osWebTransport.SqlWork {
    final OsmDialogActivity activity;
    final String id;

    OsmConfirmWork(OsmDialogActivity activity, osWebTransport wt, String id) {
        // SqlWork is an inner class of osWebTransport, so it needs the outer instance wt for its
        // constructor.
        wt.super();
        this.activity = activity;
        this.id = id;
    }

    @Override
    public String SelectQuery() {
        return String.format(OsLocalService.ExecProc + "OsmConfirm %s", id);
    }
}
