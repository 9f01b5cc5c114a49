/*
 * Reads a JSON text into an annotated class graph with Jsoner.readJson and writes it back with
 * writeJson. The cases cover inherited and implicit fields, dotted paths, UTC date patterns, enums
 * stored as ordinals, nested objects, lists and arrays, and nulls.
 */
package com.arellomobile.android.anlibsupport.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonerTest {

	public enum Kind { CAT, DOG }

	public static class Pet {
		@JsonField String name;
		@JsonField Kind kind;
	}

	/**
	 * Implicit: id carries no JsonField, yet it is read and written, as the id assertions show.
	 */
	@JsonObject(implicit = true)
	public static class Base {
		long id;
	}

	/**
	 * Inherit brings Base's id into Owner's mapping.
	 */
	@JsonObject(inherit = true)
	public static class Owner extends Base {
		/**
		 * The dotted path reads and writes name inside a nested info object rather than at the top
		 * level.
		 */
		@JsonField("info.name") String name;
		@JsonField int age;
		@JsonField(datePattern = "yyyy-MM-dd HH:mm", dateUtc = true) Date born;
		@JsonField Pet pet;
		@JsonField List<Pet> pets;
		@JsonField int[] scores;
		@JsonField List<String> tags;
		@JsonField Kind[] kinds;
		@JsonField String missing;
	}

	/**
	 * Enums are ordinals here: kind 1 is DOG, 0 is CAT, and a null kind stays null.
	 */
	private static final String JSON = "{\"id\":12345678901,\"info\":{\"name\":\"Ann\"},\"age\":41,"
			+ "\"born\":\"1980-02-03 04:05\",\"pet\":{\"name\":\"Rex\",\"kind\":1},"
			+ "\"pets\":[{\"name\":\"Tom\",\"kind\":0},{\"name\":\"Bo\",\"kind\":null}],"
			+ "\"scores\":[3,4],\"tags\":[\"a\",\"b\"],\"kinds\":[1,0],\"missing\":null}";

	@Test
	public void readsAndWritesAnnotatedGraph() throws Exception {
		Owner owner = Jsoner.readJson(new JSONObject(JSON), Owner.class);

		assertEquals(12345678901L, owner.id);
		assertEquals("Ann", owner.name);
		assertEquals(41, owner.age);
		// 1980-02-03 04:05 taken as UTC, not in the default zone, is 318398700000 ms since the
		// epoch.
		assertEquals(318398700000L, owner.born.getTime());
		assertEquals("Rex", owner.pet.name);
		assertEquals(Kind.DOG, owner.pet.kind);
		assertEquals(2, owner.pets.size());
		assertEquals("Tom", owner.pets.get(0).name);
		assertEquals(Kind.CAT, owner.pets.get(0).kind);
		assertNull(owner.pets.get(1).kind);
		assertEquals(4, owner.scores[1]);
		assertEquals("b", owner.tags.get(1));
		assertEquals(Kind.CAT, owner.kinds[1]);
		assertNull(owner.missing);

		// Writing puts null fields and null enum items out as JSONObject.NULL rather than dropping
		// the key.
		JSONObject written = Jsoner.writeJson(owner);
		assertEquals(12345678901L, written.getLong("id"));
		assertEquals("Ann", written.getJSONObject("info").getString("name"));
		assertEquals("1980-02-03 04:05", written.getString("born"));
		assertEquals(1, written.getJSONObject("pet").getInt("kind"));
		assertEquals("Bo", written.getJSONArray("pets").getJSONObject(1).getString("name"));
		assertEquals(JSONObject.NULL, written.getJSONArray("pets").getJSONObject(1).get("kind"));
		assertEquals("[3,4]", written.getJSONArray("scores").toString());
		assertEquals("[\"a\",\"b\"]", written.getJSONArray("tags").toString());
		assertEquals("[1,0]", written.getJSONArray("kinds").toString());
		assertEquals(JSONObject.NULL, written.get("missing"));
	}

	public static class Reply {
		@JsonField String text;
		@JsonField Reply reply;
	}

	@Test
	public void nestedObjectsOfTheSameClassAreWrittenAtEachLevel() throws Exception {
		JSONObject json = new JSONObject("{\"text\":\"a\",\"reply\":{\"text\":\"b\",\"reply\":{\"text\":\"c\"}}}");
		JSONObject written = Jsoner.writeJson(Jsoner.readJson(json, Reply.class));
		assertEquals("c", written.getJSONObject("reply").getJSONObject("reply").getString("text"));
		assertEquals("c", Jsoner.readJson(written, Reply.class).reply.reply.text);
	}

	@Test
	public void aNullItemOfAPrimitiveArrayTakesTheDefault() throws Exception {
		// A null inside an int array gives the primitive default 0 at its place, and later items
		// keep their index.
		Owner owner = Jsoner.readJson(new JSONObject("{\"scores\":[3,null,5]}"), Owner.class);
		assertEquals(5, owner.scores[2]);
		assertEquals(0, owner.scores[1]);
	}
}
