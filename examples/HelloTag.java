import java.util.Map;

import com.cydarex.cfx.CustomTag;
import com.cydarex.cfx.Request;
import com.cydarex.cfx.Response;

/**
 * A CFX custom tag that greets the {@code name} attribute and sets {@code greeting} in the caller.
 * Its {@code main} does the engine's part, and no more, so the tag can be run on its own:
 * {@code java -cp target/classes examples/HelloTag.java}.
 */
public class HelloTag implements CustomTag {

	public void processRequest(Request request, Response response) throws Exception {
		String greeting = "Hello, " + request.getAttribute("name") + "!";
		response.write("<p>" + greeting + "</p>");
		response.setVariable("greeting", greeting);
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> attributes = Map.of("name", "Melsavo");
		StringBuilder output = new StringBuilder();
		new HelloTag().processRequest(attributes::get, new Response() {
			public void write(String text) {
				output.append(text);
			}

			public void setVariable(String name, String value) {
				output.append(System.lineSeparator()).append(name).append(" = ").append(value);
			}
		});
		System.out.println(output);
	}
}
