/*
 * Parses JSON pages of the service centre into the protocol classes and checks the defaults and
 * conversions. It also checks how the current programme is chosen by local time and the sameness
 * rules of GeneralBaseData.
 */
package cn.soltetro.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.soltetro.bean.RecordItemBean;

@RunWith(RobolectricTestRunner.class)
public class ServerPagesTest {

	private static JSONObject json(String text) throws Exception {
		// Swapping ' for " lets the JSON be written inside Java strings without escapes, so the
		// texts must not hold a real apostrophe.
		return new JSONObject(text.replace('\'', '"'));
	}

	@Test
	public void stationListFillsStationsAndTheirStreams() throws Exception {
		RadioListData list = new RadioListData();
		list.parse(json("{'radio':[{'id':'1','name':'One','type':'radio','show_type':'1','logo':'l.png',"
				+ "'play_url':'http://one.example/live','code_rate':128,'enable':'FALSE',"
				+ "'play_list':[{'url':'mms://one.example/live','fluency':'smooth'}],"
				+ "'program':[{'id':'p1','start_time':'08:00','end_time':'09:00'}]},{'id':'2','play_url':'http://two.example'}]}"));

		// A station list always reports type 1.
		assertEquals(1, list.type);
		assertEquals(2, list.mList.size());
		RadioData one = (RadioData) list.getCurPlayData();
		assertEquals(GeneralBaseData.TYPE_RADIO_INFO, one.type);
		// show_type '1' maps to TYPE_NEW.
		assertEquals(GeneralBaseData.TYPE_NEW, one.show_type);
		assertEquals("http://one.example/live", one.url);
		// The numeric code_rate 128 comes out as the text "128".
		assertEquals("128", one.code_rate);
		// The text 'FALSE' parses to false.
		assertFalse(one.enable);
		assertEquals("mms://one.example/live", one.playUrlList.get(0).url);
		assertEquals("smooth", one.playUrlList.get(0).fluency);
		assertEquals("08:00", one.programList.get(0).start_time);
		// Lists compare equal to a list built from their first station, not from any other
		// station.
		assertTrue(list.equals(RadioListData.createListData(one)));
		assertFalse(list.equals(RadioListData.createListData(list.mList.get(1))));
	}

	@Test
	public void generalEntriesTakeTheClassOfTheirType() throws Exception {
		GeneralListPageData page = new GeneralListPageData();
		page.parse(json("{'type':'aod','id':'12','play_url':'http://aod.example/a.mp3','download_point':'30'}"));
		AodData aod = (AodData) page.mData;
		// An aod key is "aod_" + id + "_" + play_url.
		assertEquals("aod_12_http://aod.example/a.mp3", aod.getKey());
		// download_point is given as the text '30' and read as the int 30.
		assertEquals(30, aod.download_point);
		// A missing comment_count becomes "0".
		assertEquals("0", aod.comment_count);
		assertFalse(aod.isLocalFile());

		page = new GeneralListPageData();
		page.parse(json("{'type':'chapters','id':'3','album':{'id':'9','author':'Me'}}"));
		ChaptersData chapter = (ChaptersData) page.mData;
		// A chapter's key uses the album's id: "album_9_chapter_3".
		assertEquals("album_9_chapter_3", chapter.getKey());
		assertEquals("Me", chapter.album.author);
		// A missing download_point falls back to DEFAULT_DOWNLOAD_POINT.
		assertEquals(GeneralBaseData.DEFAULT_DOWNLOAD_POINT, chapter.download_point);

		page = new GeneralListPageData();
		JSONObject unknown = json("{'type':'weather','id':'1'}");
		page.parse(unknown);
		// An unknown type leaves mData null, and getType reports TYPE_UNKNOW.
		assertNull(page.mData);
		assertEquals(GeneralBaseData.TYPE_UNKNOW, GeneralBaseData.getType(unknown));
	}

	@Test
	public void detailPagesFillTheirParts() throws Exception {
		ProgramDetailsPageData program = new ProgramDetailsPageData();
		program.parse(json("{'id':'p1','name':'Morning','introduction':'News','start_time':'08:00','end_time':'09:00',"
				+ "'play_time':[{'week':1,'start_time':'08:00','end_time':'09:00'}],'radio':{'id':'r1','play_url':'http://r.example'},"
				+ "'dj':[{'name':'A'},{'name':'B','comment_count':''}],'aod':[{'id':'a1','play_url':'http://a.example/1.mp3'}]}"));
		// The introduction is indented by eight spaces, then gets a heading line and one line for
		// each play_time entry. Week 1 is written as the weekday label shown in the expected text.
		assertEquals("        News\n播出时段\n周一 08:00-09:00\n", program.program.introduction);
		assertEquals("http://r.example", program.radio.url);
		// Each DJ name is preceded by a space, so two names give " A B".
		assertEquals(" A B", program.djName);
		// An empty comment_count becomes "0", as a missing one does.
		assertEquals("0", program.dj.get(1).comment_count);
		assertEquals("Morning", program.mData.programName);
		assertEquals("http://a.example/1.mp3", program.mData.mList.get(0).url);

		DjDetailsPageData dj = new DjDetailsPageData();
		dj.parse(json("{'id':'d1','name':'A','sex':'f','program':[{'id':'p1'}],'aod':[{'id':'a1','play_url':'x.mp3'}]}"));
		assertEquals("f", dj.dj.sex);
		assertEquals(GeneralBaseData.TYPE_PROGRAM_INFO, dj.program.get(0).type);
		assertEquals("A", dj.aodListData.djName);
		// The DJ's AOD list refers to the very DjData object parsed for the page.
		assertSame(dj.dj, dj.aodListData.djData);
		assertEquals(1, dj.aodListData.mList.size());

		AodDetailsPageData aod = new AodDetailsPageData();
		aod.parse(json("{'id':'a1','play_url':'http://a.example/1.mp3','radio':{'id':'r1'},'program':{'id':'p1'},'dj':[{'name':'A'}]}"));
		assertEquals("http://a.example/1.mp3", aod.aod.url);
		assertEquals("r1", aod.radio.id);
		assertEquals("p1", aod.program.id);
		assertEquals(" A", aod.djName);

		ChapterDetailsPageData chapter = new ChapterDetailsPageData();
		chapter.parse(json("{'id':'c1','play_url':'http://c.example/1.mp3','duration':'60'}"));
		assertEquals("60", chapter.chapter.duration);
		assertEquals("http://c.example/1.mp3", chapter.chapter.url);
	}

	@Test
	public void aStationPageStartsWithTheProgrammeOnAirNow() throws Exception {
		// The times are built from the current local hour, so one programme is on air whatever
		// hour the test runs at.
		String hour = new SimpleDateFormat("HH").format(new Date());
		// At 23 the next hour wraps to "00", making the "late" entry cross midnight.
		String next = hour.equals("23") ? "00" : String.format("%02d", Integer.parseInt(hour) + 1);
		RadioDetailsPageData page = new RadioDetailsPageData();
		page.parse(json("{'id':'r1','play_url':'http://r.example','program':["
				+ "{'id':'late','start_time':'" + hour + ":59','end_time':'" + next + ":30'},"
				+ "{'id':'now','start_time':'" + hour + ":00','end_time':'" + hour + ":59'}]}"));

		assertEquals("http://r.example", page.radio.url);
		assertEquals(2, page.program.size());
		// The assertion message shows which programme was chosen if the check fails.
		assertTrue(page.getCurProgram().id, page.getCurProgram().isCurProgram());

		TimeZone zone = TimeZone.getDefault();
		try {
			// a zone where it is now ten past midnight, in a programme that began the day before
			int offset = (int) ((1450 - System.currentTimeMillis() / 60000 % 1440) % 1440);
			// Offsets over 720 minutes are shifted down by a day, which keeps the zone within ±12
			// hours.
			TimeZone.setDefault(new SimpleTimeZone((offset > 720 ? offset - 1440 : offset) * 60000, "test"));
			page = new RadioDetailsPageData();
			page.parse(json("{'id':'r1','program':[{'id':'night','start_time':'23:00','end_time':'01:00'}]}"));
			// At 00:10 the programme from 23:00 to 01:00 must count as current, although it began
			// on the previous day.
			assertTrue(page.getCurProgram().isCurProgram());
		} finally {
			// The default zone is global, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void actionsParseTheirPayloadAndSameDataRules() throws Exception {
		Action action = new Action();
		// The payload is read from the key named by 'do'.
		action.parse(json("{'event':'click','do':'radio_details','radio_details':{'id':'1','play_url':'http://one.example'}}"));
		assertEquals(GeneralBaseData.TYPE_RADIO_INFO, action.iData.type);
		// For the 'click' event, details_url takes the payload's play_url.
		assertEquals("http://one.example", action.iData.details_url);

		Action play = new Action();
		play.parse(json("{'event':'load','do':'chapter_play','chapter_play':{'id':'3','play_url':'http://c.example'}}"));
		assertEquals(GeneralBaseData.TYPE_CHAPTER_PLAY, play.iData.type);
		// For the 'load' event, details_url stays "".
		assertEquals("", play.iData.details_url);

		Action nothing = new Action();
		nothing.parse(json("{'event':'nothing','do':'radio_details','radio_details':{'id':'1'}}"));
		// The event 'nothing' produces no data at all.
		assertNull(nothing.iData);

		RadioData same = new RadioData();
		same.id = "1";
		same.url = "http://one.example";
		// Data counts as the same when id and url match, so changing only the url breaks the
		// match, and null never matches.
		assertTrue(GeneralBaseData.isSameData(action.iData, same));
		same.url = "http://two.example";
		assertFalse(GeneralBaseData.isSameData(action.iData, same));
		assertFalse(GeneralBaseData.isSameData(null, same));

		RecordItemBean a = new RecordItemBean();
		a.fileName = "rec.wma";
		RecordItemBean b = new RecordItemBean();
		b.fileName = "rec.wma";
		// Records are compared by fileName, and their key is "record_" + fileName.
		assertTrue(GeneralBaseData.isSameData(a, b));
		assertEquals("record_rec.wma", b.getKey());
	}
}
