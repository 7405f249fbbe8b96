/*
 * Turns typed search terms into falling physics boxes whose weight grows with the term's search
 * result count, stacked on a pivoting platform. Entering a term in the text field calls textAdded,
 * which rejects repeats and starts a GoogleScraper whose background thread sends one HTTP request
 * and parses a result count. The scraper reports back only through its fetching, success,
 * noResults and timedOut flags, which draw polls every frame to show status text or spawn a Word.
 * draw also steps the PBox2D world, sums the live words' counts into the current and maximum
 * weight, drops words that fell off screen and moves the text cloud toward the mouse.
 */
import controlP5.ControlP5;
import controlP5.Textfield;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.joints.RevoluteJoint;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

import pbox2d.PBox2D;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.net.Client;

public class weight_of_your_words extends PApplet {

	ControlP5 controlP5;
	Textfield textField;
	/**
	 * Holds the term whose search is in flight; draw resets it to empty once a Word has been
	 * created from the result.
	 */
	String currentWord = "";
	String textFieldValue = "";
	GoogleScraper googleScraper;
	
	PBox2D box2d;
	
	PFont din, dinBlack;
	
	Platform platform;
	Boundary boundary;
	
	
	RevoluteJoint joint;
	RevoluteJointDef jointDef;
	
	/**
	 * Live Word objects; draw both renders them and removes fallen ones, so it must iterate
	 * backwards when removing.
	 */
	ArrayList words;
	
	PImage logo, vignette;
	
	Cloud textCloud;
	Cloud scoreCloud;
	
	boolean clearOnKey;
	boolean repeatingYourself;
	
	PVector mouseVector;
	
	/**
	 * Every term ever submitted, compared with exact, case-sensitive equality to reject repeats.
	 */
	ArrayList usedWords;
	
	Help help;
	
	/**
	 * Current total result count of words still in the list and the highest total seen so far.
	 */
	Long weightScore, weightScoreMax;
		
	public void setup() {
		
		size(1024, 768);
		background(255);
		fill(0);
		noStroke();
		smooth();
		
		din = loadFont("DIN-MediumAlternate-20.vlw");
		dinBlack = loadFont("DIN-Black-20.vlw");
		textFont(din, 20);
		
		controlP5 = new ControlP5(this);
		textField = controlP5.addTextfield("textAdded", 100, 160, 200, 20);
		textField.setFocus(true);
		textField.keepFocus(true);
		textField.setColorBackground(255);
		textField.setColorForeground(0);
		textField.setColorActive(0);
		textField.setColorValue(0);
		textField.setCaptionLabel("");
		clearOnKey = false;
		
		box2d = new PBox2D(this);
		box2d.createWorld();
		// Negative y gravity in world units makes bodies fall down the screen once PBox2D converts
		// back to screen coordinates.
		box2d.setGravity(0.0f, -20);
		
		words = new ArrayList();
		usedWords = new ArrayList();
		googleScraper = new GoogleScraper(this);
		
		platform = new Platform(width/2, 0);
		boundary = new Boundary(width/2, height - 75, 60, 160);
		
		// Hinges the dynamic platform to the static boundary post so it tilts when words land
		// off-centre.
		jointDef = new RevoluteJointDef();
		jointDef.bodyA = platform.body;
		jointDef.bodyB = boundary.b;
		jointDef.localAnchorB = box2d.screenToWorld(width/2, 600);
		// The limit caps the tilt at plus or minus 0.2 pi radians, 36 degrees each way.
		jointDef.enableLimit = true;
		jointDef.lowerAngle = -0.20f * PI;
		jointDef.upperAngle = 0.20f * PI;
		// A motor at zero speed with a large torque cap acts as a brake, so only enough weight can
		// turn the platform.
		jointDef.motorSpeed = 0;
		jointDef.maxMotorTorque = 1.0e6f;
		jointDef.enableMotor = true;
		
		joint = (RevoluteJoint) box2d.world.createJoint(jointDef);
		
		textCloud = new Cloud(new PVector(width/2 , 40), 220, 75, 100);
		logo = loadImage("logo.png");
		mouseVector = new PVector(mouseX, mouseY);
		
		vignette = loadImage("vignette.png");
		weightScore = 0L;
		weightScoreMax = 0L;
		scoreCloud = new Cloud(new PVector(30, 190), 200, 70, 80);
		
		help = new Help();
		
	}
	
	public void draw() {
		
		background(255);
		
		box2d.step();
		
		// This message carries no clearOnKey, so it is rewritten every frame until the fetch ends.
		if(googleScraper.fetching){
			textField.setColorValue(color(180, 0, 0));
			textField.setText("FETCHING ");
		}
		
		// Each one-shot message below clears its flag so it is shown once, then sets clearOnKey so
		// the next key press wipes it.
		if(repeatingYourself){
			textField.setColorValue(color(180, 0, 0));
			textField.setText("YOU ALREADY SAID THAT ");
			repeatingYourself = false;
			clearOnKey = true;
		}
		
		if(googleScraper.timedOut){
			textField.setColorValue(color(180, 0, 0));
			textField.setText("THE SEARCH TIMED OUT ");
			googleScraper.timedOut = false;
			clearOnKey = true;
		}
		
		if(googleScraper.noResults){
			textField.setColorValue(color(180, 0, 0));
			textField.setText("NO RESULTS ");
			googleScraper.noResults = false;
			clearOnKey = true;
		}
		
		// success is set by the scraper thread; clearing it here first ensures only one Word is
		// made per result.
		if(googleScraper.success){
			googleScraper.success = false;
			println("adding word");
			textField.setText(nfstring(Long.toString(googleScraper.resultCount)) + " RESULTS ");
			clearOnKey = true;
			words.add(new Word(googleScraper.latestWord, googleScraper.resultCount, textCloud.loc.x + 100, textCloud.loc.y + 50));
			currentWord = "";
		}
		
		// Recomputed from scratch each frame, so words removed below stop counting from the next
		// frame on.
		weightScore = 0L;
		
		for (int i = 0; i < words.size(); i++) {
			Word word = (Word) words.get(i);
			word.display();
			weightScore += word.resultCount;
		}
		
		if(weightScore > weightScoreMax){
			weightScoreMax = weightScore;
		}
		
		// Backwards iteration keeps indexes valid after remove; done() has already destroyed the
		// body when it returns true.
		for (int i = words.size()-1; i >= 0; i--) {
			Word word = (Word) words.get(i);
			if (word.done()) {
				println("Removing word \"" + word.theWord + "\".");
				words.remove(i);
			}
		}
		
		platform.display();
		
		mouseVector.x = mouseX;
		mouseVector.y = mouseY;
		
		// The target is mouseX minus 125; the cloud moves 2% of the horizontal gap per frame, y
		// never changes. Example: cloud at 400, mouse at 725, gap 200, step 4 px.
		mouseVector.x -= 125;
		mouseVector.sub(textCloud.loc);
		mouseVector.mult(0.02f);
		mouseVector.y = 0;
		textCloud.loc.add(mouseVector);
		
		textCloud.tick();
		
		// The text field and logo are repositioned after the cloud moves so they ride along with
		// it.
		textField.setPosition(textCloud.loc.x + 10, textCloud.loc.y + 47);
		image(logo, textCloud.loc.x + 10, textCloud.loc.y + 17);
		
		scoreCloud.tick();
		
		image(vignette, 0, 0);
		
		pushMatrix();
		
		translate(scoreCloud.loc.x, scoreCloud.loc.y);
		
		rotate(-0.10f);
		textAlign(LEFT);
		fill(255);
		text("Weight", 5, 22);
		text("Now: " + nfstring(Long.toString(weightScore)), 5, 46);
		fill(180, 0, 0);
		text("Max: " + nfstring(Long.toString(weightScoreMax)), 5, 68);
		
		
		popMatrix();
		
		
		help.tick();
		
	}
	
	
	/**
	 * ControlP5 calls this when Enter is pressed, because the method name matches the text field's
	 * name; requests are ignored while one is in flight.
	 */
	public void textAdded(String currentWord){
		if(!googleScraper.fetching){
			repeatingYourself = false;
			
			for(int i = 0; i < usedWords.size(); i++){
				String usedWord = (String) usedWords.get(i);
				println("used: " + usedWord);
				if(currentWord.equals(usedWord)){
					repeatingYourself = true;
					break;
				}
			}
			
			if(!repeatingYourself){
				this.currentWord = currentWord;
				usedWords.add(this.currentWord);
				// A fresh scraper is made per term because each one's thread and connection end
				// after its single result.
				googleScraper = new GoogleScraper(this);
				googleScraper.getCount(this.currentWord);
			}
			
		}else{
			println("slow down!");
		}
	}
	
	
	public void keyPressed(){
		if(help.showHelp) help.showHelp = false;
		
		if(clearOnKey){
			textField.setColorValue(0);
			// Key codes 33 to 127 are printable, so that key becomes the new text; anything else
			// just empties the field.
			if(keyCode > 32 && keyCode < 128){
				textField.setText(key + "");
			}else{
				textField.setText("");
			}
			clearOnKey = false;	
		}
		
	}

	
	// Inserts thousands separators into a string of digits
	public String nfstring(String s){
		// Walks the digits from the right and prepends a comma after every third one, unless it is
		// at the front. Example: "1234567" gives ",567", then ",234,567", then "1,234,567"; an
		// empty string returns "".
		String result = "";
		for(int i = s.length()-1; i >= 0; i--){
			char c = s.charAt(i);
			result = c + result;
			
			if((s.length() - i) % 3 == 0 && i > 0){
				result = "," + result;
			}
		}
		return result;
	}
	
	
	/**
	 * Linear rescale in long arithmetic, so the quotient truncates; iMax must differ from iMin or
	 * the division throws ArithmeticException.
	 */
	public long mapLong(long value, long iMin, long iMax, long oMin, long oMax){
		return (value - iMin) * (oMax - oMin) / (iMax - iMin) + oMin;
	}
	
	
	/**
	 * Clamps value into the range min to max inclusive.
	 */
	public long constrainLong(long value, long min, long max){
		if(value > max){
			return max; 
		}else if(value < min){
			return min;
		}
		return value;
	}
	
	
	class Boundary {
		float x, y;
		float w, h;
		Body b;
		
		Boundary(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			// Box2D boxes take half extents in world units, hence halving before scaling.
			float box2dW = box2d.scaleScreenToWorld(w / 2);
			float box2dH = box2d.scaleScreenToWorld(h / 2);
			Vec2 center = new Vec2(this.x, this.y);
			PolygonShape ps = new PolygonShape();
			ps.setAsBox(box2dW, box2dH);
			FixtureDef sd = new FixtureDef();
			sd.shape = ps;
			// No body type is set, so the post stays static and serves as the fixed pivot.
			sd.density = 0.0f;
			sd.friction = 0.3f;
			BodyDef bd = new BodyDef();
			bd.position.set(box2d.screenToWorld(center));
			b = box2d.createBody(bd);
			b.createFixture(sd);
		}
		
		public void display() {
			fill(0);
			stroke(0);
			rectMode(CENTER);
			rect(x, y, w, h);
		}
		
	}
	
	
	class Cloud{
		
		PVector loc, vel, acc;
		
		float max_vel, w, h;
		
		int vaporDensity;
		
		float theta;
		
		ArrayList vapors;
		
		Random gaussianRandom;
		
		Cloud(PVector loc,  float w, float h, int vaporDensity){
			
			this.w = w;
			this.h = h;
			this.acc = new PVector(0, 0);
			this.vel = new PVector(0, 0);
			this.max_vel = 5;
			this.theta = 0;
			this.vaporDensity = vaporDensity;
			vapors = new ArrayList();
			// The location is copied so moving the cloud never changes the caller's vector.
			this.loc = loc.get();
			gaussianRandom = new Random();
			
			// Fills the cloud with vaporDensity puffs placed uniformly inside a w by h box
			// relative to loc.
			while(vapors.size() < this.vaporDensity){
				float x = (float)gaussianRandom.nextGaussian() * (this.w / 6);
				float y = (float)gaussianRandom.nextGaussian() * (this.h / 6);
				x = random(0, this.w);
				y = random(0, this.h);
				vapors.add(new Vapor(new PVector(x, y)));
			}
			
		}
		
		public void tick(){
			this.update();
			this.render();
		}
		
		public void update() {
			
			this.vel.add(acc);
			this.vel.limit(max_vel);
			this.loc.add(vel);
			
			theta += random(0, 0.02f);
			
		}
		
		public void render() {
			
			pushMatrix();
			
			// theta grows by a random amount each frame, so the cloud bobs up to 4 px at an uneven
			// pace.
			translate(loc.x, loc.y + sin(theta) * 4);
			
			for(int i = 0; i < vapors.size(); i++){
				Vapor v = (Vapor) vapors.get(i);
				v.tick();
			}
			
			popMatrix();
			
		}
		
	}
	
	
	/**
	 * Runs one search per instance: the constructor opens the connection and starts the polling
	 * thread, getCount sends the request, and run calls gotResult once on a match or timeout.
	 */
	class GoogleScraper implements Runnable {
		
		Client client;
		String html;
		PApplet parent;
		Thread scraperThread;
		String latestWord;
		String query;
		Long resultCount;
		int startTime;
		int timeOut;
		boolean runThread;
		boolean timedOut;
		boolean noResults;
		boolean fetching;
		boolean success;

		GoogleScraper(PApplet parent) {
			
			this.parent = parent;
			// Host and port come from the searchHost and searchPort system properties, falling
			// back to the defaults given.
			client = new Client(this.parent, System.getProperty("searchHost", "www.google.com"), Integer.getInteger("searchPort", 80));
			scraperThread = new Thread(this);
			startTime = 0;
			timeOut = 5000;
			timedOut = false;
			noResults = false;
			fetching = false;
			success = false;
			runThread = true;
			scraperThread.start();
			
		}

		public void getCount(String query) {
			
			this.query = query;
			fetching = true;
			println("Searching for \"" + this.query + "\" with query \"" + URLEncoder.encode(this.query) + "\".");
			client.write("GET /search?q=" + URLEncoder.encode(this.query) + " HTTP/1.1\n");
			client.write("Host: www.google.com\n");
			client.write("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)\n\n");
			// A non-zero startTime marks a pending request; run uses it to measure the 5000 ms
			// timeout.
			startTime = millis();
			
		}
		
		/**
		 * Ends the polling loop and the connection, then sets exactly one of success, noResults or
		 * timedOut for draw to read.
		 */
		public void gotResult(){
			
			fetching = false;
			runThread = false;
			client.stop();
			
			// An empty page is the timeout signal, since run clears html before calling this on
			// timeout.
			if (!html.equals("")) {
				// The last bold number on the page is taken as the result count
				String[][] match = matchAll(html, "<b>[0-9,]+</b>");
				println((Object) match);
				
				// At least three bold numbers are needed before the last one is trusted as the
				// count.
				if (match != null && match.length >= 3) {
					String result = match[match.length-1][0];
					// Strips the 3-character opening tag and 4-character closing tag, then the
					// commas; "<b>1,234</b>" gives 1234.
					resultCount = Long.parseLong(result.substring(3, result.length() - 4).replaceAll(",", ""));
					println(resultCount);
					success = true;
				} else {
					println("No results.");
					noResults = true;
				}
			} else {
				println("Timed out.");
				timedOut = true;
			}
			
		}

		public void run() {
			while (runThread) {
				
				if(runThread){
					// Data is read only while the answer for the current query has not arrived
					// yet.
					if (latestWord != query && client.available() > 0) {
						html += client.readString();
						
						// The page is judged complete once this marker appears after the first
						// character.
						if (html.indexOf("<h2 class=hd>") > 0) {
							latestWord = query;
							gotResult();
						}
						
					}
					
					// After 5000 ms the response is abandoned; clearing html makes gotResult
					// report a timeout.
					if (startTime > 0 && millis() - startTime > timeOut) {
						latestWord = "";
						html = "";
						startTime = 0;
						gotResult();
					}
				}
				
				try {
					// The thread polls every 20 ms until gotResult ends it.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	
	class Help {
		boolean showHelp;
		int fader; 
		
		Help(){
			showHelp = true;
			fader = 255;
		}
		
		public void tick(){
			
			// After the first key press the text fades by 5 per frame, gone after 51 frames.
			if(!showHelp && fader > 0){
				fader -= 5;
				println("fading");
			}
			if(showHelp  || fader > 0){
				textAlign(CENTER);
				textFont(dinBlack, 20);
				fill(180, 0, 0, fader);
				text("WEIGHT OF YOUR WORDS", width/2, 275);
				textFont(din, 20);
				fill(0, fader);
				text("SEED THE CLOUD WITH A SEARCH TERM, HIT ENTER... AND DOWN IT GOES. \n\nTHE MORE RESULTS A TERM HAS, THE HEAVIER IT HITS, AND THE FURTHER YOU'LL TILT.\n\nTHE CLOUD FOLLOWS YOUR MOUSE. HEAVIER TERMS APPEAR DARKER.\n\nHOW MUCH WEIGHT CAN YOU STACK ON THE LEDGE BELOW?", width/2, height/2);	
			}
		}
	}
	
	
	class Platform {
		Body body;
		float w, h;
		float x, y;
		
		Platform(float x, float y) {
			
			this.x = x;
			this.y = y;
			// Width and height are both 65% of the window width, giving a square platform.
			this.w = width * 0.65f;
			this.h = width * 0.65f;
			
			makeBody(new Vec2(this.x, this.y), w, h);
			
		}
		
		public void killBody() {
			box2d.destroyBody(body);
		}
		
		public void display() {
			Vec2 pos = box2d.getScreenPos(body);
			float a = body.getAngle();
			rectMode(CENTER);
			pushMatrix();
			translate(pos.x, pos.y);
			// The angle is negated because Box2D angles turn opposite to screen rotation with y
			// pointing down.
			rotate(-a);
			fill(150);
			noStroke();
			rect(0, 0, w, h);
			popMatrix();
		}
		
		public void makeBody(Vec2 center, float w, float h) {
			PolygonShape ps = new PolygonShape();
			ps.setAsBox(box2d.scaleScreenToWorld(w / 2), box2d.scaleScreenToWorld(h / 2));
			FixtureDef sd = new FixtureDef();
			sd.shape = ps;
			sd.density = 1.0f;
			sd.friction = 0.8f;
			sd.restitution = 0.005f;
			BodyDef bd = new BodyDef();
			// Dynamic with density 1 so the platform has mass and swings on the joint under the
			// words' weight.
			bd.type = BodyType.DYNAMIC;
			bd.position.set(box2d.screenToWorld(center));
			body = box2d.createBody(bd);
			body.createFixture(sd);
			body.resetMassData();
		}
	
	}
	
	
	class Vapor {
		PVector loc;
		ArrayList vapor;
		float theta;
		
		Vapor(PVector loc){
			this.loc = loc.get();
			theta = random(0, 10);
		}
		
		public void tick(){
			this.update();
			this.render();
		}
		
		public void update(){
			theta += random(0, 0.05f);
		}
		
		public void render(){
			fill(220);
			ellipseMode(CENTER);
			// The diameter swings between 45 and 55 px as theta advances.
			ellipse(loc.x, loc.y, 5 * (sin(theta) + 10), 5 * (sin(theta) + 10));
		}
	}
	

	class Word {
		
		Body body;
		float x, y;
		float w, h;
		String theWord;
		float wordWidth;
		float xPadding, yPadding;
		Long resultCount;
		int alpha = 0;
		int targetColor = 0;
		
		Word(String word, Long resultCount, float x, float y) {
			theWord = word.toUpperCase();
			this.resultCount = resultCount;
			wordWidth = textWidth(theWord);
			xPadding = 6;
			yPadding = 6;
			this.x = x;
			this.y = y;
			// The box is the text width plus 6 px on each side, and 20 px of text height plus 6 px
			// above and below.
			w = wordWidth + xPadding * 2;
			h = 20 + yPadding * 2;

			makeBody(new Vec2(this.x, this.y), w, h);
		}

		public void killBody() {
			box2d.destroyBody(body);
		}

		/**
		 * Destroys the body when its centre passes 500 px below the window; the caller must then
		 * drop the Word from its list.
		 */
		public boolean done() {
			Vec2 pos = box2d.getScreenPos(body);
			if (pos.y > height + 500) {
				killBody();
				return true;
			}
			return false;
		}
		
		public void display() {
			Vec2 pos = box2d.getScreenPos(body);
			float a = body.getAngle();
			
			// The word fades in and is fully opaque after about 85 frames; fill clamps alpha above
			// 255.
			alpha += 3;
			
			rectMode(CENTER);
			pushMatrix();
			translate(pos.x, pos.y);
			rotate(-a);
			
			fill(targetColor, alpha);
			rect(0, 0, w, h);
			
			fill(255, alpha);
			textAlign(CENTER, CENTER);
			text(theWord, 0, 0);
			
			popMatrix();
		}
		
		public void makeBody(Vec2 center, float w, float h) {
			
			PolygonShape ps = new PolygonShape();
			ps.setAsBox(box2d.scaleScreenToWorld(w / 2), box2d.scaleScreenToWorld(h / 2));
			FixtureDef sd = new FixtureDef();
			sd.shape = ps;
			// Heavier terms (more results) get a denser body
			sd.density = constrainLong(mapLong(resultCount, 0L, 1200000000L, 1L, 70L), 0L, 70L);
			
			println(log(sd.density));
			
			// Maps log density from 0 to 4.3 onto grey 200 down to black, so heavier words look
			// darker. Example: density 35 gives log about 3.56 and a grey of about 35; density 1
			// gives 200.
			targetColor = round(constrain(map(log(sd.density), 0, 4.3f, 200, 0), 0, 200));
			
			println(targetColor);
			
			sd.friction = 0.8f;
			sd.restitution = 0.005f;
			
			
			BodyDef bd = new BodyDef();
			bd.type = BodyType.DYNAMIC;
			bd.position.set(box2d.screenToWorld(center));
			body = box2d.createBody(bd);
			body.createFixture(sd);
			body.resetMassData();
			
			// A small random spin keeps words from landing perfectly flat.
			body.setAngularVelocity(random(-0.5f, 0.5f));
		}
	}
	
	
	/**
   * Main method
   */

	static public void main(String args[]) {
		// The class name passed here must match the sketch class for Processing to launch it.
		PApplet.main(new String[] {"--bgcolor=#FFFFFF", "weight_of_your_words" });
	}
}
