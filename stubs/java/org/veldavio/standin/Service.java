/*
 * Part of the stand-in back end (see StandIn), not of the library: what its services share. A
 * refused call is answered with its status and message; a 401 carries the Basic challenge, which
 * clients that send credentials only when challenged wait for.
 */
package org.veldavio.standin;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

abstract class Service implements HttpHandler {

    protected final StandIn standIn;

    Service(StandIn standIn) {
        this.standIn = standIn;
    }

    abstract void serve(Call call) throws Call.Refusal, JSONException, IOException;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange, standIn.accounts);
        try {
            serve(call);
        } catch (Call.Refusal refusal) {
            if (refusal.status == 401) {
                call.setHeader("WWW-Authenticate", "Basic realm=\"VeldaVio\"");
            }
            call.text(refusal.status, refusal.getMessage());
        } catch (JSONException e) {
            call.text(400, "Unexpected JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            call.text(500, e.toString());
        } finally {
            exchange.close();
        }
    }

    static Call.Refusal notFound(String what) {
        return new Call.Refusal(404, "Not found: " + what);
    }

    /**
     * Refuses a call on another user's things.
     */
    static void own(String caller, String owner) throws Call.Refusal {
        if (!caller.equals(owner)) {
            throw new Call.Refusal(403, caller + " may not act for " + owner);
        }
    }
}
