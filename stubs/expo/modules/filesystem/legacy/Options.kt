/* Stand-ins for Expo's legacy file-system option types: types only. */
package expo.modules.filesystem.legacy

class DeletingOptions

class DownloadOptionsLegacy

class FileSystemUploadOptions

class RelocatingOptions
