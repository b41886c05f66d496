// Stand-in for the media library's fragmented MP4 extractor (the media library is not served).
package mp4

import captions.SampleOutput

class FragmentedExtractor(val captionOutputs: List<SampleOutput>)
