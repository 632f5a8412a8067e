/*
 * Holds app-wide static settings and helpers for fetching and parsing RSS and Atom feeds, plus
 * small text, URL and date utilities. getFeedsFromURL opens a link and hands the stream to
 * parseFeedFullText. It then reads the marker titles "#READHTML#" and "#ERROR#" that the parser
 * returns to decide whether to scan the page's HTML for a feed link, retry with "/feed" appended,
 * or switch between https and http. The parser writes the static channelName and channelLink while
 * it reads, and getFeedsFromURL clears them first, so one fetch's channel data never leaks into
 * the next.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utiles {

	/**
	 * Selects the date layout in getLocalizedDate: "es" gives day/month/year, anything else gives
	 * month-day-year.
	 */
	public static String app_lang = "es";
	public static boolean devMode = false;

	public static boolean firstTime = false;
	/**
	 * Filled by parseFeedFullText from the channel's own link tags; outside an item the last one
	 * seen wins.
	 */
	public static String channelLink = "";
	/**
	 * Filled from the first channel-level title only, and stamped into each item's generated
	 * description page.
	 */
	public static String channelName = "";
	public static boolean nightmode = false;
	public static boolean isloggedIn = false;
	public static int tamFuente;
	public static String socialName;
	public static String socialId = "";
	public static String socialService = "";

	public static String currentURL = "";

	/**
	 * Appended after every built description; it closes the body and html tags that htmlheader
	 * opens.
	 */
	public static String htmlfooter = "<br><a style=\"text-decoration:none; color: #efefef;\" href=\"%FElinkFE%\"><div style=\"text-align:center; background-color: #1f6c5c; padding: 10 10; color:#efefef; border: 2px solid #617E7B\">%FEtextlinkFE%</div></a></body></html>";
	public static String htmlheader = "<html><head></head><body>";

	/**
	 * Matches dotted host names: labels of letters and digits, with inner hyphens and up to 63
	 * characters each, each followed by a dot and ending in a 2 to 15 letter top-level label.
	 */
	private static Pattern patrn = Pattern.compile("([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,15}");
	/**
	 * Shared by every findDomainName call and reassigned on each one.
	 */
	private static Matcher matcher;
	private static final String DOMAIN_NAME_PATTERN = "([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,15}";


	/**
	 * Jsoup decodes entities and drops tags, so "<b>a &amp; b</b>" gives "a & b".
	 */
	public static String html2text(String html) {
		return Jsoup.parse(html).text();
	}

	/**
	 * Takes the first img tag's src resolved to an absolute URL. With no img, first() is null, and
	 * the exception ends in an empty string.
	 */
	public static String getImageFromText(String desc){
		String image_src="";
		try {
			Elements elements = Jsoup.parse(desc).select("img");
			Element element = elements.first();
			image_src=element.absUrl("src");
		} catch (Exception e) {
			image_src="";
		}

		return image_src;
	}

	/**
	 * Makes at most two tries per address: the second swaps the protocol after a failure, or adds
	 * "/feed" after an HTML page with no feed link. An empty list means nothing usable was found.
	 */
	public static ArrayList<RssFeedModel> getFeedsFromURL(String link, Context context) {
		int intentosTotales = 0;
		boolean errorOK = false;
		channelName="";
		channelLink="";
		ArrayList<RssFeedModel> mFeedModelList = new ArrayList<>();
		if(!link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://")){
			link="https://"+link;
		}
		//two tries per address (the second one with the other protocol), eight at most
		for (int intentos = 0; intentos <= 1 && ++intentosTotales <= 8; intentos++) {
			// Trace: an https failure flips the link to http and intentos becomes 1. A second
			// failure breaks out. After a "/feed" retry is set up, intentos is reset to 0 and the
			// increment makes the next try intentos 1.
			try {
				URL url = new URL(link);
				InputStream inputStream = url.openConnection().getInputStream();
				mFeedModelList = parseFeedFullText(inputStream);
				// An empty parse is routed into the catch block so that the protocol swap is
				// tried.
				if(mFeedModelList.size()<1){
					inputStream.close();
					throw new StringIndexOutOfBoundsException();
				} else {
					if(mFeedModelList.size()==1){
						RssFeedModel currentRss = mFeedModelList.get(0);
						// A single "#READHTML#" item means the response was a web page, so it is
						// fetched again as plain text to look for a linked feed.
						if(currentRss.title=="#READHTML#"){
							mFeedModelList.clear();
							inputStream = url.openConnection().getInputStream();
							String elHtml = getStringFromInputStream(inputStream);
							int iniRss = elHtml.indexOf("type=\"application/rss+xml\"");
							if (iniRss>=0){
								iniRss= elHtml.indexOf("href=\"",iniRss);
								if (iniRss>=0){
									int finRss = elHtml.indexOf("\"",iniRss+7);
									if (finRss>=0){
										String urlrss = elHtml.substring(iniRss,finRss).replace("\"","").replace("href=","");
										// The discovered feed address travels back to the caller
										// in the link of an "#ERROR#" item.
										RssFeedModel rssnew = new RssFeedModel("#ERROR#",urlrss,"","","","",2,"");
										mFeedModelList.add(rssnew);
									}
								}
							} else {
								// With no feed link in the page, "/feed" is appended once. errorOK
								// keeps the loop going so the new address is fetched.
								if ((link.indexOf("/feed"))<0){
									errorOK = true;
									link=link.concat("/feed");
									intentos = 0;
								}
							}
						} else {
							// An "#ERROR#" item pointing at the address just fetched would lead
							// straight back here, so it is dropped.
							if(currentRss.title.equalsIgnoreCase("#ERROR#")&&currentRss.link.equalsIgnoreCase(link)){
								mFeedModelList.clear();
							}
						}
					}
				}
				inputStream.close();
				// Ends after a normal fetch. Only a pending "/feed" retry lets the loop go on.
				if (!errorOK){
					break;
				}
			}
			catch (Exception e) {
				// The second failure in a row ends the search. The first one swaps the protocol,
				// case-insensitively.
				if ((intentos>0)){
					break;
				} else {
					if(link.toLowerCase().indexOf("https://")>=0){
						link = link.replaceFirst("(?i)https://","http://");
					} else {
						link = link.replaceFirst("(?i)http://","https://");
					}
				}
			}
		}
		// Only a "/feed" retry that produced items passes its final link to
		// FeedExtractor.addRSStoServer.
		if (mFeedModelList.size()>0 && errorOK){
			new FeedExtractor().addRSStoServer(context,link);
		}
		return mFeedModelList;
    }

	/**
	 * Builds one RssFeedModel per item or entry that has both a title and a link, up to 1000. If
	 * the document is HTML or nothing could be read, it returns one "#READHTML#" marker instead.
	 * If nothing was kept but a link tag's type or href was noted, it returns one "#ERROR#" marker
	 * carrying that value.
	 */
	public static ArrayList<RssFeedModel> parseFeedFullText(InputStream inputStream)
			throws XmlPullParserException, IOException {
		String title = null;
		String linkfeed="";
		String link = null;

		String description = null;
		String image = null;
		String category = null;
		String pubDate = null;

		boolean isItem = false;
		boolean isFeedAlt=false;
		boolean isProcessedOK=false;

		ArrayList<RssFeedModel> items = new ArrayList<>();
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// With namespaces off, prefixed names such as "media:thumbnail" arrive whole and match
			// the literal comparisons below.
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xmlPullParser.setInput(inputStream, null);
			while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
				try {
					int eventType = xmlPullParser.getEventType();
					String name = xmlPullParser.getName();
					// Text events have no name. They only mark that reading got this far.
					if (name == null) {
						isProcessedOK=true;
						continue;
					}
					// An html tag outside an item marks the input as a web page and not a feed.
					if (!isItem && name.equalsIgnoreCase("html")){
						isFeedAlt=true;
					}
					if (eventType == XmlPullParser.END_TAG) {
						if (name.equalsIgnoreCase("item") ||
								name.equalsIgnoreCase("entry")) {
							if (title != null && link != null) {
								if (isItem) {
									// Without a media image, the first img inside the description
									// is used.
									if((TextUtils.isEmpty(image))&&(!TextUtils.isEmpty(description))){
										image=getImageFromText(description);
									}
									if ((!TextUtils.isEmpty(description))) {
										// Title and channel name are HTML-escaped, while the
										// description itself is inserted as received.
										String newdesc = htmlheader+"<p><h2>"+TextUtils.htmlEncode(title)+"</h2></p><h5>"+TextUtils.htmlEncode(channelName)+"<br>";
										if(!TextUtils.isEmpty(pubDate)){
											// getLocalizedDate gives "" for an unparsable date,
											// leaving just a line break.
											String fecha=getLocalizedDate(pubDate);
											try {
												newdesc = newdesc + fecha+"<br>";
											} catch (Exception e) {
											}
										}
										description=newdesc+"</h5>"+description+htmlfooter;
									}
									if (category == null) {
										category = "";
									}
									RssFeedModel item =
											new RssFeedModel(
													title,
													link,
													channelName,
													description,
													image,
													pubDate,
													2,
													category);
									// Uses RssFeedModel's equals to skip repeats. The break leaves
									// the whole read loop once 1000 items are kept.
									if (!items.contains(item)) {
										items.add(item);
										if (items.size() == 1000) {
											isProcessedOK = true;
											break;
										}
									}
								}
							}
							//fields are cleared at each item's end, so an item left out leaves nothing to the next one
							title = null;
							link = null;
							description = null;
							category = null;
							pubDate = null;
							image = null;
							isItem = false;
						}
						// Any end tag counts as successful reading.
						isProcessedOK=true;
					} else if (eventType == XmlPullParser.START_TAG) {
						if (name.equalsIgnoreCase("item") ||
								name.equalsIgnoreCase("entry")) {
							// Continues without reading ahead. Otherwise the read-ahead below
							// would swallow the item's first child start tag.
							isItem = true;
							isProcessedOK=true;
							continue;
						}
						//an Atom feed's own tags follow its start: reading ahead here would skip its title
						if (name.equalsIgnoreCase("feed")) {
							continue;
						}
						//the attributes belong to the start tag: read them before reading ahead
						String href = xmlPullParser.getAttributeValue(null, "href");
						// Empty elements such as <link href="..."/> carry their data only in these
						// attributes.
						String type = xmlPullParser.getAttributeValue(null, "type");
						String url = xmlPullParser.getAttributeValue(null, "url");
						String firstAttribute = xmlPullParser.getAttributeCount() > 0 ? xmlPullParser.getAttributeValue(0) : null;
						String result = "";
						// For a text-only element, this reads its text and moves to its end tag.
						// An element with no text leaves result empty.
						if (xmlPullParser.next() == XmlPullParser.TEXT) {
							result = xmlPullParser.getText();
							xmlPullParser.nextTag();
						}
						if (name.equalsIgnoreCase("title")) {
							if (isItem) {
								title = result;
							} else {
								// Only the first channel title is kept, because channelName is
								// cleared before each fetch.
								if (TextUtils.isEmpty(channelName)){channelName=result;}
							}
						} else if (name.equalsIgnoreCase("link")|
								name.equalsIgnoreCase("id")|
								name.equalsIgnoreCase("guid")){
							//Fall back to the href attribute when the tag has no text
							if(TextUtils.isEmpty(result)){result=href;}
							if(!TextUtils.isEmpty(result)){
								// The first value containing "http" wins. A guid like "abc123" is
								// skipped in favour of a later link.
								if (isItem) {
									if ((TextUtils.isEmpty(link))&&(result.toLowerCase().indexOf("http")>-1)){
										link = result;
									}
								} else {
									channelLink = result;
								}
							} else {
								// Records the first text-less link's type attribute, swapped for
								// its href when the type mentions rss+xml.
								if (TextUtils.isEmpty(linkfeed)) {
									linkfeed=type;
									if (!TextUtils.isEmpty(linkfeed)){
										if (linkfeed.indexOf("rss+xml")>-1){
											linkfeed=href;
										}
									}
								}
							}
						} else if (((name.equalsIgnoreCase("description")) |
								(name.equalsIgnoreCase("media:description")) |
								(name.toLowerCase().indexOf("content")>-1)) && isItem) {
							// Inside an item, any tag whose name contains "content", media:content
							// included, is appended here. Several pieces are joined with two line
							// breaks.
							if (TextUtils.isEmpty(description)) {
								description = result;
							} else {
								description = description + "<br><br>"+result;
							}
						} else if (name.equalsIgnoreCase("media:thumbnail")) {
							// Takes the thumbnail's first attribute, or its url attribute when
							// that is empty, replacing any earlier image.
							image = firstAttribute;
							if(TextUtils.isEmpty(image)){image = url;}
						} else if (name.equalsIgnoreCase("media:content")) {
							//Let's get the image url from the media tag only if we didn't
							//get it from the thumbnail tag already
							if(TextUtils.isEmpty(image)){image = firstAttribute;}
							if(TextUtils.isEmpty(image)){image = url;}
						} else if (name.equalsIgnoreCase("category")|
								name.equalsIgnoreCase("media:keywords")) {
							if (isItem) {
								// Commas become semicolons and each tag ends in one, so "news,
								// tech" then "world" gives "news; tech;world;".
								category = (category == null ? "" : category) + result.replace(",", ";") + ";";
							}
						} else if (name.equalsIgnoreCase("enclosure")) {
							// An enclosure counts as an image only when its type names jpg, jpeg
							// or png past the first character, as in "image/png".
							if (TextUtils.isEmpty(image)) {
								String toCheckImage = type;
								if (!TextUtils.isEmpty(toCheckImage)) {
									toCheckImage = toCheckImage.toLowerCase();
									if (toCheckImage.indexOf("jpg") > 0 || toCheckImage
											.indexOf("jpeg") > 0 || toCheckImage.indexOf("png") > 0) {
										image = url;
									}
								}
							}
						} else if (isItem && (name
								.equalsIgnoreCase("pubdate")||(name.equalsIgnoreCase("dc:date")))){
							// Kept as raw text; it is formatted only when the description page is
							// built.
							pubDate = result;
						}
						isProcessedOK=true;
					}

				} catch (Exception e) {
					//keep what has been read so far
					isProcessedOK = true;
					// A malformed part stops reading but keeps the items already collected.
					break;
				}
			}
		} catch(Exception e) {
			//isProcessedOK stays false if nothing could be read
		}

		inputStream.close();
		// The HTML check wins over everything else. The marker's fields hold whatever the last
		// tags left.
		if (isFeedAlt){
			RssFeedModel itembase=
					new RssFeedModel("#READHTML#",link,null,description,image,pubDate,2,category);
			items.add(itembase);
		} else {
			// Reading worked but produced no items, so a noted link type or href is offered back
			// as an "#ERROR#" marker.
			if(isProcessedOK){
				if (items.size()<1){
					if (!TextUtils.isEmpty(linkfeed)) {
						RssFeedModel itembase=
								new RssFeedModel("#ERROR#",linkfeed,null,description,image,pubDate,2,category);
						items.add(itembase);
					}
				}
			} else {
				// No event was handled at all, so the caller treats the input as a web page.
				RssFeedModel itembase= new RssFeedModel("#READHTML#",link,null,description,image,pubDate,2,category);
				items.add(itembase);
			}
		}
		return items;
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager conn_manager=(ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_network_info = conn_manager.getActiveNetworkInfo();
		return active_network_info != null && active_network_info.isConnected();
	}

	/**
	 * Cuts text into pieces of size characters, the last one shorter: ("abcdefg", 3) gives abc,
	 * def, g. Empty text gives an empty array, and size must be positive.
	 */
	public static String[] splitToNChar(String text, int size) {
		List<String> ret = new ArrayList<String>();

		for (int start = 0; start < text.length(); start += size) {
			ret.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * Each line is re-terminated with "\n", so CRLF endings become LF. A read error returns what
	 * was read so far.
	 */
	public static String getStringFromInputStream(InputStream stream) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(stream));
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}

		} catch (Exception e) {
		}
		return sb.toString();
	}

	public static String getDomainName(String url) throws URISyntaxException {
		URI uri = new URI(url);
		String domain = uri.getHost();
		return domain.startsWith("www.") ? domain.substring(4) : domain;
	}

	/**
	 * Returns the first dotted name in any text, lowercased: "see News.Example.COM/x" gives
	 * "news.example.com". No match gives "".
	 */
	public static String findDomainName(String url){
		String domainName = "";

		matcher = patrn.matcher(url);
		if (matcher.find()) {
			domainName = matcher.group(0).toLowerCase().trim();
		}
		return domainName;
	}

	/**
	 * Formats a feed date on a 12-hour clock, where hour 0 shows as 12. For example, the 7th of
	 * month 3 at 14:05 gives "07/03/<year> 02:05 PM" in Spanish and "03-07-<year> 02:05 PM"
	 * otherwise. Any failure returns "".
	 */
	public static String getLocalizedDate(String data){
		Calendar c = Calendar.getInstance();
		String mes,dia;
		try {
			Date fecha = DateUtils.parseDate(data);
			c.setTime(fecha);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH)+1;
			int day = c.get(Calendar.DATE);
			int hour = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
			int minute = c.get(Calendar.MINUTE);
			int ampm = c.get(Calendar.AM_PM);
			String amp="";
			if (ampm==0){amp="AM";} else {amp="PM";}
			String minutos = String.format("%02d", minute);
			String horas = String.format("%02d", hour);
			String horafinal = horas+":"+minutos+" "+amp;
			if (app_lang.equalsIgnoreCase("es")){
				dia = String.format("%02d", day);
				mes = String.format("%02d", month);
				return dia+"/"+mes+"/"+year+" "+horafinal;
			} else {
				mes = String.format("%02d", month);
				dia = String.format("%02d", day);
				return mes+"-"+dia+"-"+year+" "+horafinal;
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Keeps the last largo characters: ("abcdef", 2) gives "ef". Shorter text comes back whole.
	 */
	public static String getRightString(String txt, int largo){
		String respuesta = "";
		int textolen = txt.length();
		if (textolen>largo) {
			respuesta = txt.substring(textolen-largo);
		} else {respuesta = txt;}
		return respuesta;
	}

	/**
	 * Form-style encoding, so spaces become "+" and "/" becomes "%2F". If encoding fails, the
	 * input comes back unchanged.
	 */
	public static String URLEscape(String url){
		try {
			url = URLEncoder.encode(url, "utf-8");
		} catch (Exception e) {

		}
		return url;
	}

	public static String stripAccents(String s){
		//lowercases and replaces accented vowels and ç with plain letters
		s=s.toLowerCase();
		// Runs after lowercasing, so "Á" also becomes "a". Letters not listed, such as "ñ" or "ü",
		// stay as they are.
		s=s.replace("á","a");
		s=s.replace("é","e");
		s=s.replace("í","i");
		s=s.replace("ó","o");
		s=s.replace("ú","u");
		s=s.replace("à","a");
		s=s.replace("è","e");
		s=s.replace("ì","i");
		s=s.replace("ò","o");
		s=s.replace("ù","u");
		s=s.replace("ç","c");
		return s;
	}
}
