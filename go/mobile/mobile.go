// Package mobile is the app's crypto core, bound to Java as package mobile: a Session seals and
// opens one database's entries and groups, and a DeviceKeypair identifies an enrolled device.
package mobile

import (
	"crypto/aes"
	"crypto/cipher"
	"crypto/ed25519"
	"crypto/hmac"
	"crypto/rand"
	"crypto/sha256"
	"errors"
)

// Session holds the key of one database, derived from the master key and the database's path.
type Session struct {
	aead cipher.AEAD
}

// DeviceKeypair is an enrolled device's Ed25519 keypair.
type DeviceKeypair struct {
	PublicKey  []byte
	PrivateKey []byte
}

// NewSession derives the database key from masterKeyRaw and path.
func NewSession(masterKeyRaw []byte, path string) (*Session, error) {
	if len(masterKeyRaw) == 0 {
		return nil, errors.New("empty master key")
	}
	mac := hmac.New(sha256.New, masterKeyRaw)
	mac.Write([]byte("deltasync database key\x00" + path))
	block, err := aes.NewCipher(mac.Sum(nil))
	if err != nil {
		return nil, err
	}
	aead, err := cipher.NewGCM(block)
	if err != nil {
		return nil, err
	}
	return &Session{aead: aead}, nil
}

// NewSessionFromMasterKey is NewSession with its arguments in the other order.
func NewSessionFromMasterKey(path string, masterKeyRaw []byte) (*Session, error) {
	return NewSession(masterKeyRaw, path)
}

var (
	kindEntry = []byte("entry")
	kindGroup = []byte("group")
)

func (s *Session) seal(kind, data []byte) ([]byte, error) {
	if s.aead == nil {
		return nil, errors.New("session closed")
	}
	nonce := make([]byte, s.aead.NonceSize())
	if _, err := rand.Read(nonce); err != nil {
		return nil, err
	}
	return s.aead.Seal(nonce, nonce, data, kind), nil
}

func (s *Session) open(kind, pkg []byte) ([]byte, error) {
	if s.aead == nil {
		return nil, errors.New("session closed")
	}
	n := s.aead.NonceSize()
	if len(pkg) < n {
		return nil, errors.New("package too short")
	}
	out, err := s.aead.Open(nil, pkg[:n], pkg[n:], kind)
	if err != nil {
		return nil, errors.New("cannot decrypt: wrong key or tampered data")
	}
	return out, nil
}

func (s *Session) EncryptEntry(data []byte) ([]byte, error) { return s.seal(kindEntry, data) }
func (s *Session) EncryptGroup(data []byte) ([]byte, error) { return s.seal(kindGroup, data) }
func (s *Session) DecryptEntry(pkg []byte) ([]byte, error)  { return s.open(kindEntry, pkg) }
func (s *Session) DecryptGroup(pkg []byte) ([]byte, error)  { return s.open(kindGroup, pkg) }

// Close forgets the key.
func (s *Session) Close() { s.aead = nil }

// GenerateDeviceKeypair makes a new device keypair.
func GenerateDeviceKeypair() (*DeviceKeypair, error) {
	pub, priv, err := ed25519.GenerateKey(rand.Reader)
	if err != nil {
		return nil, err
	}
	return &DeviceKeypair{PublicKey: pub, PrivateKey: priv}, nil
}
