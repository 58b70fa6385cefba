/*
 * Turns JSON array text into model lists: parseJSONArray builds Coffee objects, each carrying a
 * list of per-tutor maps, and parseScheJSONArray builds TutorSchedule objects with nested
 * TimeDetail entries. Both read every field with getString or getInt, so a missing or mistyped key
 * throws JSONException. That exception is caught and printed, and the list built so far is
 * returned. A caller may therefore get partial results or an empty list instead of an exception.
 */
package com.quatatra.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Each outer element must be a JSON object with the shop fields and a "list" array. Each inner
	 * entry becomes a HashMap keyed by the same names as in the JSON, all values read as Strings,
	 * and is appended to that Coffee's own list.
	 */
	public static List<Coffee> parseJSONArray(String jsonStr){
		List<Coffee> cofList = new ArrayList<Coffee>();

		try {
			JSONArray arr = new JSONArray(jsonStr);
			for(int i = 0; i < arr.length(); i++){

				Coffee coffee = new Coffee();
				JSONObject temp = (JSONObject) arr.get(i);
				coffee.setOid(temp.getString("oid"));
				coffee.setCoffeeid(temp.getString("coffeeid"));
				coffee.setLatitude(temp.getString("latitude"));
				coffee.setLongitude(temp.getString("longitude"));
				coffee.setShopname(temp.getString("shopname"));

				JSONArray tutorArray = temp.getJSONArray("list");

				for(int j = 0; j < tutorArray.length(); j++){
					JSONObject temp2 = (JSONObject) tutorArray.get(j);
					Map<String,Object> tutor = new HashMap<String,Object>();
					tutor.put("bcId", temp2.getString("bcId"));
					tutor.put("bcname", temp2.getString("bcname"));
					tutor.put("buid", temp2.getString("buid"));
					tutor.put("headerimage", temp2.getString("headerimage"));
					tutor.put("id", temp2.getString("id"));
					tutor.put("name", temp2.getString("name"));
					tutor.put("pnumber", temp2.getString("pnumber"));
					tutor.put("score", temp2.getString("score"));
					tutor.put("shopid", temp2.getString("shopid"));
					tutor.put("investorid", temp2.getString("investorid"));
					tutor.put("state", temp2.getString("state"));
					coffee.getList().add(tutor);
				}

				// shopnumber is read after the tutor loop, and the Coffee is added only after
				// that, so a failure anywhere inside the loop leaves this Coffee out of the
				// result.
				coffee.setShopnumber(temp.getString("shopnumber"));

				cofList.add(coffee);

			}
			return cofList;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return cofList;
	}
	
	/**
	 * Same pattern for schedules: the nested array is read under the key "timedetil", type is read
	 * as an int and every other field as a String.
	 */
	public static List<TutorSchedule> parseScheJSONArray(String jsonStr){
		
		    List<TutorSchedule> schedules = new ArrayList<TutorSchedule>();

		    try {
				JSONArray arr = new JSONArray(jsonStr);
				for(int i = 0; i < arr.length(); i++){
					TutorSchedule schedule = new TutorSchedule();
					JSONObject temp = (JSONObject) arr.get(i);
					schedule.setId(temp.getString("id"));
					schedule.setMasterid(temp.getString("masterid"));
					schedule.setViable_time(temp.getString("viable_time"));

					JSONArray timeDetail = temp.getJSONArray("timedetil");

					for(int j = 0; j < timeDetail.length(); j++){
						JSONObject temp2 = (JSONObject) timeDetail.get(j);
						TutorSchedule.TimeDetail detail = new TutorSchedule.TimeDetail();
						detail.setEstpid(temp2.getString("estpid"));
						detail.setId(temp2.getString("id"));
						detail.setTime(temp2.getString("time"));
						detail.setTime_fragment(temp2.getString("time_fragment"));
						detail.setType(temp2.getInt("type"));
						schedule.getTimedetil().add(detail);
					}
					// A schedule is added only after all its time details parsed, so an exception
					// drops the current schedule and every later element.
					schedules.add(schedule);
				}
				return schedules;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    return schedules;
	}
}
