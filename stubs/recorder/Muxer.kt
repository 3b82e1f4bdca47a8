// Stand-in for the media muxer, which writes no file here: it records what it is given.
package recorder

class Muxer
