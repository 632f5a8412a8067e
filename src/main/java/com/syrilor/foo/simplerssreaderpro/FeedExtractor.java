/*
 * Sends one-way GET requests to a sync server to register the user, link or unlink channels,
 * change categories, save or remove entries and report a read date. Each public method takes the
 * shared Volley queue from getQueue, URL-encodes some of its arguments, builds a query string and
 * adds a StringRequest. The request's listeners do nothing, so callers get no result and no error
 * back. Six methods first check a user id and send nothing when it is empty or exactly "*";
 * addRSStoServer, changeCat and changeCatFeed send without that check. Instances hold no state of
 * their own; the static queue is the only thing they share.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedExtractor {

    /**
     * Static, so every FeedExtractor instance uses it; getQueue creates it on first use and never
     * clears it.
     */
    private static RequestQueue queue;

    // one queue for the whole app, so each call doesn't start worker threads of its own
    static synchronized RequestQueue getQueue(Context ctx) {
        if (queue == null) {
            // The application context outlives any Activity passed as ctx, so the static queue
            // does not keep a closed screen in memory.
            queue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return queue;
    }

    /**
     * Registers id and email together with Utiles.socialService through the reguser endpoint.
     */
    public void addUserToServer(Context ctx, String id, String email) {
        // TextUtils.isEmpty counts null as empty, so a null id is skipped too; the "*" check calls
        // equals on the literal, so it is null-safe.
        if (!"*".equals(id) && !TextUtils.isEmpty(id)) {
            RequestQueue queue = getQueue(ctx);


            try {
                // Encoding keeps reserved characters from splitting the query string, e.g. a space
                // becomes + and & becomes %26.
                id = URLEncoder.encode(id, "utf-8");
            } catch (Exception e) {
            }
            try {
                email = URLEncoder.encode(email, "utf-8");
            } catch (Exception e) {
            }


            String reguserUrl = "https://rss-sync.example/reguser?id="+id+"&service="+Utiles.socialService+"&email="+email;

            // Both listeners are empty, so the reply body and any network or HTTP error are
            // dropped and the caller cannot tell whether the server took the change.
            StringRequest request = new StringRequest
                    (Request.Method.GET, reguserUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            // add returns at once; Volley runs the request on its own worker threads.
            queue.add(request);
        }
    }

    /**
     * Links a feed URL to the user through reguserchan, with the same id check as addUserToServer.
     */
    public void addUserChannel(Context ctx, String id, String url) {
        if (!"*".equals(id) && !TextUtils.isEmpty(id)) {
            RequestQueue queue = getQueue(ctx);

            try {
                id = URLEncoder.encode(id, "utf-8");
            } catch (Exception e) {
            }
            try {
                url = URLEncoder.encode(url, "utf-8");
            } catch (Exception e) {
            }

            String addChanUrl = "http://rss-sync.example/reguserchan?id=" + id + "&url=" + url + "&origen=" + Utiles.socialService;

            StringRequest request = new StringRequest
                    (Request.Method.GET, addChanUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            queue.add(request);
        }
    }

    /**
     * Mirrors addUserChannel with the same check, encoding and parameters, but calls deluserchan.
     */
    public void delUserChannel(Context ctx, String id, String url) {
        if (!"*".equals(id) && !TextUtils.isEmpty(id)) {
            RequestQueue queue = getQueue(ctx);


            try {
                id = URLEncoder.encode(id, "utf-8");
            } catch (Exception e) {
            }
            try {
                url = URLEncoder.encode(url, "utf-8");
            } catch (Exception e) {
            }


            String delChanUrl = "http://rss-sync.example/deluserchan?id=" + id + "&url=" + url + "&origen=" + Utiles.socialService;

            StringRequest request = new StringRequest
                    (Request.Method.GET, delChanUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            queue.add(request);
        }
    }

    /**
     * Sends even for an empty id because there is no id check; sid comes from Utiles.socialId, not
     * from a parameter.
     */
    public void addRSStoServer(Context ctx, String id) {
        RequestQueue queue = getQueue(ctx);

        try {
            id = URLEncoder.encode(id, "utf-8");
        } catch (Exception e) {
        }

        String addChanUrl = "http://rss-sync.example/addchannel?id=" + id + "&origen=" + Utiles.socialService + "&sid=" + Utiles.socialId;

        StringRequest request = new StringRequest
                (Request.Method.GET, addChanUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        queue.add(request);
    }

    /**
     * Sends cat with newCates and newCaten to updatecat; these values go through Utiles.URLEscape
     * rather than URLEncoder, and there is no user check.
     */
    public void changeCat(Context ctx, String cat, String newCates, String newCaten) {
        RequestQueue queue = getQueue(ctx);

        String changeCatURL = "http://rss-sync.example/updatecat?cat=" + Utiles.URLEscape(cat) + "&newcates=" + Utiles.URLEscape(newCates) + "&newcaten=" + Utiles.URLEscape(newCaten);

        StringRequest request = new StringRequest
                (Request.Method.GET, changeCatURL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        queue.add(request);
    }

    /**
     * Like changeCat but keyed on a feed link, which is URL-encoded because a link can contain ?
     * and &.
     */
    public void changeCatFeed(Context ctx, String link, String newCates, String newCaten) {
        RequestQueue queue = getQueue(ctx);


        try {
            link = URLEncoder.encode(link, "utf-8");
        } catch (Exception e) {
        }


        String urlCF = "http://rss-sync.example/updatecatfeed?link="+link+"&newcates="+Utiles.URLEscape(newCates)+"&newcaten="+Utiles.URLEscape(newCaten);


        StringRequest request = new StringRequest
                (Request.Method.GET, urlCF, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        queue.add(request);
    }

    /**
     * Sends only when user is non-empty and not "*"; link, feedUrl and thumb are each encoded on
     * their own before being joined.
     */
    public void addEntryToServer(String link, String user, String service, boolean favorite, String thumb, String feedUrl, Context ctx) {
        if (!"*".equals(user) && !TextUtils.isEmpty(user)) {
            RequestQueue queue = getQueue(ctx);

            try {
                link = URLEncoder.encode(link, "utf-8");
            } catch (Exception e) {
            }

            try {
                feedUrl = URLEncoder.encode(feedUrl, "utf-8");
            } catch (Exception e) {
            }

            try {
                thumb = URLEncoder.encode(thumb, "utf-8");
            } catch (Exception e) {
            }

            // The server gets the flag as text, so true is sent as "1" and false as "0".
            String favGuardar = "0";
            if (favorite)
                favGuardar = "1";

            String purl = "http://rss-sync.example/addEntryToServer?link="+link+"&user="+user+"&service="+service+"&favorite="+favGuardar+"&thumb="+thumb+"&feedURL="+feedUrl;

            StringRequest request = new StringRequest
                    (Request.Method.GET, purl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            queue.add(request);
        }
    }

    /**
     * Removes an entry for id; isFav is turned into "1" or "0" the same way addEntryToServer
     * handles favorite.
     */
    public void delUserEntry(String link, String id, String origen, boolean isFav, Context ctx) {
        if (!"*".equals(id) && !TextUtils.isEmpty(id)) {
            RequestQueue queue = getQueue(ctx);

            try {
                link = URLEncoder.encode(link, "utf-8");
            } catch (Exception e) {
            }

            String isFavGuardar = "0";
            if (isFav)
                isFavGuardar = "1";

            String purl = "http://rss-sync.example/delUserEntry?link=" + link + "&id=" + id + "&origen="+origen+"&isfav="+isFavGuardar;

            StringRequest request = new StringRequest
                    (Request.Method.GET, purl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

            queue.add(request);
        }
    }

    /**
     * Uses the device's default time zone and a 24-hour clock; a new formatter each call means no
     * SimpleDateFormat is shared across threads. If formatting throws, the exception is printed
     * and null is returned.
     */
    private String convertDateToString(Date inpDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = null;
        try {
            dateString = formatter.format(inpDate);
        } catch (Exception e) {
            System.out.println(e);
        }
        return dateString;
    }

    /**
     * Reports the date fecha for one feed and user, with the same id check as the other user
     * calls.
     */
    public void updatePendingRead(String feedUrl, String id, String origen, Date fecha, Context ctx) {
        if (!"*".equals(id) && !TextUtils.isEmpty(id)) {
            RequestQueue queue = getQueue(ctx);

            try {
                feedUrl = URLEncoder.encode(feedUrl, "utf-8");
            } catch (Exception e) {
            }


            // The formatted text holds a space and colons, which the next step encodes as + and
            // %3A, e.g. 08:05:00 becomes 08%3A05%3A00.
            String fechaStr = convertDateToString(fecha);

            try {
                fechaStr = URLEncoder.encode(fechaStr, "utf-8");
            } catch (Exception e) {
            }

            String urlsdr = "http://rss-sync.example/updatePendingRead?feedURL="+ feedUrl + "&id=" + id + "&origen=" +origen+ "&fecha=" + fechaStr;

            StringRequest request = new StringRequest
                    (Request.Method.GET, urlsdr, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

            queue.add(request);
        }
    }
}
