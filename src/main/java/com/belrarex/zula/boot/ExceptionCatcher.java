/*
 * Builds a text crash report for an uncaught exception and logs it. When the session holds a valid
 * token it also uploads the report to the server. It then hands the exception to the handler that
 * was the default before it. StartupShell installs it with
 * Thread.setDefaultUncaughtExceptionHandler.
 */
package com.belrarex.zula.boot;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

class ExceptionCatcher implements Thread.UncaughtExceptionHandler {
    /**
     * Captured when the catcher is constructed, so it chains to whatever default handler was
     * installed at that moment, not to one set later.
     */
    private final Thread.UncaughtExceptionHandler defaultUncaught = Thread.getDefaultUncaughtExceptionHandler();
    private Context context;

    public ExceptionCatcher (Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringBuilder reportBuilder = new StringBuilder();
        reportBuilder.append("*************Android crash****************\n");
        try {
            // Package info is optional, and any failure reading it is swallowed so the report is
            // still built.
            reportBuilder.append("name: ").append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).append("\n");
        } catch (Throwable ignore) {}
        reportBuilder.append(e.toString()).append("\n");

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        reportBuilder.append(result).append("\n");

        Log.e(Definitions.LOG_TAG, reportBuilder.toString());
        String token = Session.getInstance().getToken(context);
        if (StrUtils.allValid(token)) {
            try {
                // Upload failures are caught and logged so control still reaches the original
                // handler below.
                HttpTransactions.post("client_log_upload", reportBuilder.toString());
            } catch (Throwable t) { Log.e(Definitions.LOG_TAG, "Failed to send report to server"); }
        }

        //at the end, call original handler
        defaultUncaught.uncaughtException(thread, e);
    }
}
